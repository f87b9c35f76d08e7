/*
 * Checks a domain provisioning model's requested size, stopping at the first failure and reporting
 * it on the domainSize node. A null model or a null size passes.
 */
package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.shared.DomainProvisioningModel;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class StorageDomainSizeValidator extends MobiusValidator
      implements
         ConstraintValidator<StorageDomainSize, DomainProvisioningModel>
{

   @Override
   public void initialize(StorageDomainSize constraintAnnotation)
   {
   }

   @Override
   public boolean isValid(DomainProvisioningModel value, ConstraintValidatorContext context)
   {
      context.disableDefaultConstraintViolation();
      if( value != null && value.getDomainSize() != null )
      {
         if( value.getAggregate() != null )
         {
            // A thin-provisioned domain may not exceed the aggregate's maximum dense volume size;
            // the limit appears in the message in the model's chosen unit.
            if( value.isThinProvision() )
            {
               final long maxSize = value.getActiveController().getModel().getVolumeMaximums()
                     .getMaxDenseVolumeSize(value.getAggregate());
               if( value.getDomainSize() > maxSize )
               {
                  final String violationMessage = getMessages().maxDomainSize(
                        String.valueOf(ByteConverter.toUnit(maxSize, value.getUnit())) + " "
                              + value.getUnit().toString());
                  context.buildConstraintViolationWithTemplate(violationMessage).addNode("domainSize")
                        .addConstraintViolation();
                  return false;
               }
            }
            // A fully allocated domain instead needs the aggregate to have at least its size
            // available, so 300 GB free allows a 300 GB domain but not a 301 GB one.
            if( !value.isThinProvision() && value.getAggregate().getSizeAvailable() < value.getDomainSize() )
            {
               context.buildConstraintViolationWithTemplate("{invalidStorageDomainSize}").addNode("domainSize")
                     .addConstraintViolation();
               return false;
            }
         }
         // The 2 GB floor applies with or without an aggregate, and only after the aggregate
         // checks have passed.
         if( value.getDomainSize() < ByteConverter.fromGB(2) )
         {
            context.buildConstraintViolationWithTemplate("{minDomainSize}").addNode("domainSize")
                  .addConstraintViolation();
            return false;
         }
         return true;
      }
      return true;
   }
}
