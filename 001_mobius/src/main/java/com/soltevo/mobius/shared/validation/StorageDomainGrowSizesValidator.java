/*
 * Checks the auto-grow settings of a domain provisioning model against the aggregate's maximum
 * dense volume size, the domain size, a 100 MB minimum increment and each other. Every failing
 * rule adds its own violation and the method keeps going, so several problems are reported at
 * once; pass only ever turns false. A null model, auto-grow off, or a missing increment or maximum
 * passes.
 */
package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.shared.DomainProvisioningModel;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class StorageDomainGrowSizesValidator extends MobiusValidator
      implements
         ConstraintValidator<StorageDomainGrowSizes, DomainProvisioningModel>
{

   @Override
   public void initialize(StorageDomainGrowSizes constraintAnnotation)
   {
   }

   @Override
   public boolean isValid(DomainProvisioningModel value, ConstraintValidatorContext context)
   {
      boolean pass = true;

      context.disableDefaultConstraintViolation();

      // Grow sizes are only checked when auto-grow is on and both are entered; a missing one is
      // reported by its own constraint.
      if( value != null && value.isAutoGrow() && value.getGrowIncrement() != null && value.getMaxGrowSize() != null )
      {
         // Without a chosen aggregate there is no volume limit to compare against, so only the
         // checks after this block run.
         if( value.getAggregate() != null )
         {
            final long maxSize = value.getActiveController().getModel().getVolumeMaximums()
                  .getMaxDenseVolumeSize(value.getAggregate());
            String violationMessage;
            if( value.getMaxGrowSize() > maxSize )
            {
               pass = false;
               violationMessage = getMessages().maxGrowSize(
                     String.valueOf(ByteConverter.toUnit(maxSize, value.getUnit())) + " "
                           + value.getUnit().toString());
               context.buildConstraintViolationWithTemplate(violationMessage).addNode("maxGrowSize")
                     .addConstraintViolation();
            }
            // The increment is held to the same limit and reuses the maxGrowSize message, but is
            // reported on the growIncrement node.
            if( value.getGrowIncrement() > maxSize )
            {
               pass = false;
               violationMessage = getMessages().maxGrowSize(
                     String.valueOf(ByteConverter.toUnit(maxSize, value.getUnit())) + " "
                           + value.getUnit().toString());
               context.buildConstraintViolationWithTemplate(violationMessage).addNode("growIncrement")
                     .addConstraintViolation();
            }
         }

         // The maximum must exceed the domain size; a 500 GB domain with a 500 GB maximum fails.
         if( value.getDomainSize() != null && value.getMaxGrowSize() <= value.getDomainSize() )
         {
            pass = false;
            context.buildConstraintViolationWithTemplate("{maxGrowSizeLessThanDomainSize}").addNode("maxGrowSize")
                  .addConstraintViolation();
         }

         if( value.getGrowIncrement() < ByteConverter.fromMB(100) )
         {
            pass = false;
            context.buildConstraintViolationWithTemplate("{minGrowIncrement}").addNode("growIncrement")
                  .addConstraintViolation();
         }

         // The increment must be smaller than the maximum; this violation is placed on the
         // maxGrowSize node.
         if( value.getGrowIncrement() >= value.getMaxGrowSize() )
         {
            pass = false;
            context.buildConstraintViolationWithTemplate("{growIncGreaterThanGrowSize}").addNode("maxGrowSize")
                  .addConstraintViolation();
         }
      }
      return pass;
   }

}
