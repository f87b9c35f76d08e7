/*
 * Base class for the validators, holding the messages, dispatcher, server info and event bus in
 * static fields shared by every subclass instance and filled by injection or the static setters.
 * Subclasses read messages through getMessages() when building violation text, so it has to be set
 * before any validation runs. Both addViolation helpers turn off the default violation and add one
 * violation with the given message on a single node.
 */
package com.soltevo.mobius.shared.validation;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.shared.CachedViolation;
import com.soltevo.mobius.shared.RHEVServerInfo;

import javax.validation.ConstraintValidatorContext;

public class MobiusValidator 
{

    @Inject
    private static MobiusMessages messages;
    @Inject
    private static DispatchAsync dispatcher;
    @Inject
    private static RHEVServerInfo serverInfo;
    @Inject
    private static EventBus eventBus;

    public static MobiusMessages getMessages()
    {
        return messages;
    }

    public static DispatchAsync getDispatcher()
    {
        return dispatcher;
    }

    public static RHEVServerInfo getServerInfo()
    {
        return serverInfo;
    }

    public static EventBus getEventBus()
    {
        return eventBus;
    }

    public static void setMessages(MobiusMessages messages)
    {
        MobiusValidator.messages = messages;
    }

    public static void setDispatcher(DispatchAsync dispatcher)
    {
        MobiusValidator.dispatcher = dispatcher;
    }

    public static void setServerInfo(RHEVServerInfo serverInfo)
    {
        MobiusValidator.serverInfo = serverInfo;
    }

    public static void setEventBus(EventBus eventBus)
    {
        MobiusValidator.eventBus = eventBus;
    }

    protected void addViolation(ConstraintValidatorContext context, CachedViolation violation)
    {
        context.disableDefaultConstraintViolation();
        // The node joins the violation type name and the property, so WARNING with numberOfClones
        // gives WARNING.numberOfClones, carrying the type in the property path.
        context.buildConstraintViolationWithTemplate(violation.getMessage())
               .addNode(violation.getViolationType().name() + "." + violation.getProperty()).addConstraintViolation();
    }

    protected void addViolation(ConstraintValidatorContext context, String message, String path)
    {
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addNode(path).addConstraintViolation();
    }

}
