package com.soltevo.offtap3.ontap;

/*
    SnapMirror Policy: The following settings are supported -
        name
        comment
        restart  // always, never, [default]
        transfer_priority  // low, [normal]
        type      // [vault], async-mirror, mirror-vault, sync
        tries
 */
public interface CModeSnapMirrorPolicyBuilder {
    CModeSnapMirrorPolicyBuilder comment(String comment);

    /**
     * Takes the enums; their toString gives the spellings listed above, such as "default".
     */
    CModeSnapMirrorPolicyBuilder restart(CModeSnapMirrorPolicy.Restart restart);

    /**
     * tries is a string, not an int, matching getTries on the policy.
     */
    CModeSnapMirrorPolicyBuilder tries(String tries);

    CModeSnapMirrorPolicyBuilder transferPriority(CModeSnapMirrorPolicy.TransferPriority transferPriority);

    CModeSnapMirrorPolicyBuilder type(CModeSnapMirrorPolicy.Type type);

    CModeSnapMirrorPolicyBuilder copyValues(CModeSnapMirrorPolicy policy);

    CModeSnapMirrorPolicy build();
}
