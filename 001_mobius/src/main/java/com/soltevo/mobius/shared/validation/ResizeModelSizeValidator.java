/*
 * Checks a ResizeModel's new size against its minimum and maximum for the StorageDomainSize
 * constraint. It reports at most one violation, on the size property, and shows the broken bound
 * in the model's unit. The text comes from getMessages() when it is set, else from the message
 * key.
 */
package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.shared.ResizeModel;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The new size of a resized storage domain lies between its minimum and maximum.
 */
public class ResizeModelSizeValidator extends MobiusValidator
      implements
         ConstraintValidator<StorageDomainSize, ResizeModel>
{

   @Override
   public void initialize(StorageDomainSize constraintAnnotation)
   {
   }

   @Override
   public boolean isValid(ResizeModel value, ConstraintValidatorContext context)
   {
      // A null model passes; this validator judges only the bounds.
      if( value == null )
      {
         return true;
      }
      // Without a unit, the bound is shown in GB.
      ByteConverter.Unit unit = value.getUnit() == null ? ByteConverter.Unit.GB : value.getUnit();
      // A size equal to a bound passes, since only strictly smaller or larger sizes fail. The
      // minimum is tested first, so a size below it reports only the minimum.
      if( value.getSize() < value.getMinSize() )
      {
         String size = ByteConverter.format(value.getMinSize(), unit) + " " + unit;
         addViolation(context, getMessages() == null ? "{invalidStorageDomainSize}" : getMessages().minDomainSize(size), "size");
         return false;
      }
      if( value.getSize() > value.getMaxSize() )
      {
         String size = ByteConverter.format(value.getMaxSize(), unit) + " " + unit;
         addViolation(context, getMessages() == null ? "{invalidStorageDomainSize}" : getMessages().maxDomainSize(size), "size");
         return false;
      }
      return true;
   }
}
