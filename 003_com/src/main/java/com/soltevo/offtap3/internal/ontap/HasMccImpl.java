/*
 * Looks up a vserver's returned name and operational state with a vserver-get-iter request that
 * uses a short read timeout and no retries, and also keeps a settable MCC-source flag. The
 * name-only and state-only lookups each run the combined lookup and take one half of its Pair, so
 * each one sends its own request. A missing response, a missing attributes-list or no matching
 * name gives null, and an ApiFailedException is rethrown wrapped in SvmOperationException.
 */
package com.soltevo.offtap3.internal.ontap;

import com.soltevo.offtap3.internal.ontap.controller.OntapConnectionImpl;
import com.soltevo.offtap3.ontap.ApiFailedException;
import com.soltevo.offtap3.ontap.HasMcc;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.SvmOperationException;
import com.soltevo.offtap3.utils.Pair;

import java.util.List;

public class HasMccImpl implements HasMcc {

    private boolean isMccSource;

    private OntapConnectionImpl connection;

    public HasMccImpl(OntapConnectionImpl connetion) {
        this.connection = connetion;
    }

    @Override
    public boolean isMccSource() {
        return isMccSource;
    }

    public void setMccSource(boolean mccSource) {
        isMccSource = mccSource;
    }

    @Override
    public String getVServerStateWithMinimalTimeout(String vServerName) {
        Pair<String, String> nameAndState = getVServerNameAndStateWithMinimalTimeout(vServerName);
        if( nameAndState != null) return nameAndState.getB();
        else return null;
    }

    @Override
    public String getVServerNameWithMinimalTimeout(String apiSvmName) {
        Pair<String, String> nameAndState = getVServerNameAndStateWithMinimalTimeout(apiSvmName);
        if( nameAndState !=null) return nameAndState.getA();
        else return null;
    }
    
    @Override
    public Pair<String, String> getVServerNameAndStateWithMinimalTimeout(String vServerName) {
        // The request asks only for operational-state under vserver-info through
        // desired-attributes.
        NaElement apiElem = new NaElement("vserver-get-iter");
        NaElement desiredAttrs = new NaElement("desired-attributes");
        NaElement desireVsInfo = new NaElement("vserver-info");
        NaElement desireActiveState = new NaElement("operational-state");
        desireVsInfo.addChildElem(desireActiveState);
        apiElem.addChildElem(desiredAttrs);
        desiredAttrs.addChildElem(desireVsInfo);
        // The timeout and retry settings below go on this new connection built from the field, not
        // on the field itself.
        OntapConnectionImpl conn = new OntapConnectionImpl(connection);
        try {
            conn.setReadTimeout(conn.getOfftapPreferences().getZapiInvocationMinimalTimeout());
            conn.setAllowRetry(false);
            // 10 * 60 * 1000L is 600000 ms, passed as the call's second argument.
            NaElement res = conn.invokeZapi(apiElem, 10 * 60 * 1000L);
            if (res == null) return null;
            NaElement attributesList = res.getChildByName("attributes-list");
            if( attributesList == null ) return null;
            List<NaElement> children = attributesList.getChildren();
            if (children != null) {
                // names are compared with the "-mc" suffix stripped on both sides
                for (NaElement vsInfo : children) {
                    String operationalState = vsInfo.getChildContent("operational-state");
                    String vserverNameAsReturned = vsInfo.getChildContent("vserver-name");
                    // replaceAll removes every "-mc", not only a trailing one: "svm1-mc" and
                    // "svm1" both become "svm1" and match, while "a-mcb" becomes "ab".
                    String temp = vServerName.replaceAll("-mc", "");
                    String vserverNameAsReturnedMcHyphenRemoved = vserverNameAsReturned.replaceAll("-mc", "");
                    if (temp.equals(vserverNameAsReturnedMcHyphenRemoved)) {
                        // The Pair carries the name as returned, with its suffix intact, and the
                        // first matching entry wins.
                        return new Pair<>(vserverNameAsReturned, operationalState);
                    }
                }
            }
        } catch (ApiFailedException afe) {
            throw new SvmOperationException("Unable to getVServerNameAndStateWithMinimalTimeout on " + vServerName + " based on " + afe.getMessage(), afe);
        }
        return null;
    }

}
