/*
 * Extends the generic clone setup with C-Mode settings for a clone token and its retries,
 * auto-delete, file existence, SAN file clones and a comment. The nested Builder collects these
 * values and produces the spec.
 */
package com.soltevo.offtap3.ontap;

public interface CModeCloneSpec extends CloneSpec {
    String getToken();

    boolean createToken();

    boolean autoDelete();

    int getTokenRetryInterval();

    int getTokenRetryCount();

    boolean fileCertainToExist();

    boolean isFileCloneForSan();

    String getComment();

    /**
     * Each setter returns this nested Builder rather than CloneSpec.Builder, so a chain keeps
     * access to the C-Mode setters.
     */
    interface Builder extends CloneSpec.Builder {
        CModeCloneSpec.Builder token(String token);

        CModeCloneSpec.Builder createToken(boolean createToken);

        CModeCloneSpec.Builder autoDelete(boolean autoDelete);

        CModeCloneSpec.Builder tokenRetryInterval(int tokenRetryInterval);

        CModeCloneSpec.Builder tokenRetryCount(int tokenRetryCount);

        CModeCloneSpec.Builder fileCertainToExist(boolean fileCertainToExist);

        CModeCloneSpec.Builder comment(String comment);

        /**
         * The unqualified Builder resolves to this nested CModeCloneSpec.Builder, so it chains
         * like the qualified setters.
         */
        Builder isFileCloneForSan(boolean fileCloneForSan);

        CModeCloneSpec build();
    }
}
