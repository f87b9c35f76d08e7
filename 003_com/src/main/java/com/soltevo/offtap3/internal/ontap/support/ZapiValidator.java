/*
 * Checks outgoing NaElement requests before they are sent. A request is rejected with
 * IllegalArgumentException if a direct child named next-tag or max-records appears more than once,
 * or if its pretty-printed XML is longer than 50 × 1024 characters. Each rejection message is also
 * kept in an error list, and every call is counted whether it passes or not.
 */
package com.soltevo.offtap3.internal.ontap.support;

import com.soltevo.offtap3.ontap.NaElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ZapiValidator {
    private AtomicLong validations = new AtomicLong(0);
    final static String[] problemTags = new String[]{"next-tag", "max-records"};
    private List<String> errors = new ArrayList<String>();

    public void isValid(NaElement naElement) throws IllegalArgumentException {
        validations.getAndIncrement();
        HashSet<String> tagCounter = new HashSet<String>();
        for (NaElement child : naElement.getChildren()) {
            for (String tag : problemTags) {
                // Only direct children are checked, and a tag is recorded only after its first
                // occurrence, so the second occurrence is the one that fails.
                if (child.getName().equals(tag) && tagCounter.contains(tag)) {
                    String err = "request: " + naElement + "\ncontained multiple " + tag + " elements";
                    errors.add(err);
                    throw new IllegalArgumentException(err);
                }
                if (child.getName().equals(tag)) {
                    tagCounter.add(tag);
                }
            }
        }
        String xml = naElement.toPrettyString(" ");
        if (xml.length() > (50 * 1024)) {
            String err = "request XML: " + xml + "\n was bigger than 50kB";
            errors.add(err);
            throw new IllegalArgumentException(err);
        }
    }

    public List<String> getErrors() {
        return errors;
    }

    public long getNumValidations() {
        return validations.longValue();
    }
}
