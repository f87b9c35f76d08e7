package com.soltevo.offtap3.ontap;

import com.soltevo.offtap3.HasLoader;
import com.soltevo.offtap3.Refreshable;

import java.util.List;

/**
 * Rules are loaded through a separate loader resource, so getRules() can trigger a load that
 * getId() does not.
 */
public interface ExportPolicy extends Refreshable, HasLoader {
    /**
     * @return a list with all rules
     */
    @ExportPolicyLoader(ExportPolicyResource.rules)
    List<ExportPolicyRule> getRules();

    /**
     * @return the policy ID.
     */
    long getId();

    /**
     * Obtain a builder for a new Rule specification.
     *
     *
     * @param clientMatch the client match pattern (e.g. "10.122.135.0/24")
     * @param roRule ro rules (comma separated (e.g. "any"))
     * @param rwRule rw rules (comma separated (e.g. "krb5i,ndp,krb5p,never,krb5"))
     * @return a new {@link ExportPolicyRuleSpec.Builder}
     */
    ExportPolicyRuleSpec.Builder createRuleSpecBuilder(String clientMatch, String roRule, String rwRule);

    /**
     * Create a new rule base on the provided RuleSpec.
     *
     * @param ruleSpec the spec
     */
    void createRule(ExportPolicyRuleSpec ruleSpec);

    /**
     * Destroys this policy. This is only possible, if there are no volumes assigned to it.
     */
    void destroy();

    /**
     * Returns this policy with current data.
     */
    ExportPolicy refresh();
}
