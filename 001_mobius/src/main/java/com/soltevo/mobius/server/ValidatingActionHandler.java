/*
 * Abstract base for action handlers that check a model with Bean Validation against the
 * ServerGroup and Default groups. Subclasses provide the Validator through the constructor and
 * call `validate` before acting. Any violation becomes a single VSCActionException carrying all
 * messages.
 */
package com.soltevo.mobius.server;

import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.gwtplatform.dispatch.shared.Action;
import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.validation.ServerGroup;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;

/**
 * A {@link ActionHandler} that can validate objects against the server and default validation groups.
 *
 * @param <A> the {@link Action} type.
 * @param <R> the {@link Result} type.
 */
public abstract class ValidatingActionHandler<A extends Action<R>, R extends Result> implements ActionHandler<A, R> {
	private Validator validator;

	public ValidatingActionHandler(Validator validator) {
		this.validator = validator;
	}

	/**
	 * Example: violations "must not be null" and "too long" give the localized
	 * errorsWhileValidating text, followed by each message on its own line. Line order follows the
	 * iteration of the violation set, which is not defined. No violations means the method returns
	 * normally.
	 */
	public <T> void validate(T model) throws VSCActionException {
		Set<ConstraintViolation<T>> violations = validator.validate(model, ServerGroup.class, Default.class);
		if (!violations.isEmpty()) {
			StringBuilder violationString = new StringBuilder(Messages.getString(MessageKey.errorsWhileValidating));
			for (ConstraintViolation<T> violation : violations) {
				violationString.append("\n");
				violationString.append(violation.getMessage());
			}
			throw new VSCActionException(violationString.toString());
		}
	}
}
