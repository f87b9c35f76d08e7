/*
 * Builds the qtrees and NFS exports of one volume from a single ZAPI response, which must hold
 * "quotas", "qtrees" and "rules" lists, then installs the qtree map on the volume. Quota entries
 * mark which qtrees have quotas. Qtree entries for this volume become QtreeImpl objects through
 * the subclass's createQtree. Each export rule becomes an ExportImpl that is attached either to
 * the qtree matching its pathname or to the volume's raw exports when it matches the volume's
 * junction path. When a single qtree or export is refreshed, the freshly built object is looked up
 * and returned.
 */
package com.soltevo.offtap3.internal.ontap.dataloader;

import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.internal.DataCache;
import com.soltevo.offtap3.internal.ontap.InternalZapiHandler;
import com.soltevo.offtap3.internal.ontap.exports.ExportImpl;
import com.soltevo.offtap3.internal.ontap.exports.ExportSecurityRuleImpl;
import com.soltevo.offtap3.internal.ontap.exports.QtreeImpl;
import com.soltevo.offtap3.internal.ontap.volume.OntapVolumeImpl;
import com.soltevo.offtap3.ontap.Export;
import com.soltevo.offtap3.ontap.ExportSecurityRule;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.Qtree;
import com.soltevo.offtap3.ontap.SecurityStyle;
import com.soltevo.offtap3.utils.SafeConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractExportDataLoader<V extends OntapVolumeImpl> extends OntapCachingDataLoader<V> {
    private static final Logger LOGGER = Logger.getLogger(AbstractExportDataLoader.class);

    protected AbstractExportDataLoader(DataCache<NaElement, InternalZapiHandler> dataCache) {
        super(dataCache);
    }

    @Override
    protected boolean parse(V loadTarget, NaElement data, Resource resource) {
        // A full load passes no reload target, so all qtrees are rebuilt; the returned object is
        // discarded and the load always reports success.
        parse(loadTarget, data, resource, null);
        return true;
    }

    protected abstract QtreeImpl createQtree(OntapVolumeImpl volume, String qtreeName);

    @Override
    protected Refreshable parse(OntapVolumeImpl volume, NaElement data, Resource resource, Refreshable reloadTarget) {
        LOGGER.debug("parse: begin, volume = " + volume.getName());
        // Built separately and handed to the volume only through setQtrees at the end of parsing.
        Map<String, Qtree> qtrees = new SafeConcurrentHashMap<>();

        // TODO Optimize this, so we don't have to reload all qtrees for every qtree modification.
        // Think about it first, maybe the performance is actually ok, considering that changing qtrees
        // occurs much less often then other changes. You won't know if you don't measure...
        if (reloadTarget != null && reloadTarget instanceof Qtree) {
            // For a qtree refresh, the map starts from the volume's current qtrees minus the one
            // being refreshed, which is re-added below if the response still lists it. For any
            // other target it starts empty.
            qtrees.putAll(volume.getQtrees());
            qtrees.remove(((Qtree) reloadTarget).getPath());
        }

        Set<String> qtreesWithQuotas = new HashSet<>();

        NaElement quotaList = data.getChildByName("quotas");
        for (NaElement quotaElem: quotaList.getChildren()) {
            String volumeName = quotaElem.getChildContent("volume");
            if (volumeName.equals(volume.getName())) {
                // Keyed by qtree name, so it is compared with getName rather than getPath when the
                // quota flag is set.
                qtreesWithQuotas.add(quotaElem.getChildContent("quota"));
            }
        }

        List<NaElement> qtreesElem = data.getChildByName("qtrees").getChildren();
        for (NaElement qtreeElem: qtreesElem) {
            String owningVolume = qtreeElem.getChildContent("volume");
            if (owningVolume.equals(volume.getName())) {
                QtreeImpl qtree = createQtree(volume, qtreeElem.getChildContent("qtree"));
                qtree.setStatus(qtreeElem.getChildContent("status"));
                // The second argument is the value used as the default, here -1.
                qtree.setId(qtreeElem.getChildIntValue("id", -1));
                // Enum valueOf throws IllegalArgumentException unless the text exactly matches a
                // SecurityStyle constant name.
                qtree.setSecurityStyle(SecurityStyle.valueOf(qtreeElem.getChildContent("security-style")));
                qtree.setHasQuota(qtreesWithQuotas.contains(qtree.getName()));

                // Keyed by path, which the rules loop below matches against each rule's
                // "pathname".
                qtrees.put(qtree.getPath(), qtree);
            }
        }

        List<NaElement> exportsElem = data.getChildByName("rules").getChildren();
        for (NaElement exportElem: exportsElem) {
            // it seems that for toplevel filesystem this checks if actual-pathname is there or not
            // for ordinary qtree pathname is valid
            String qtreePathname = exportElem.getChildContent("pathname");
            String exportPathname = exportElem.getChildContent("actual-pathname");
            // The export keeps actual-pathname when present, but the qtree lookup still uses
            // pathname. A rule with pathname "/vol/v1/q1" and actual-pathname "/q1" is matched to
            // qtree "/vol/v1/q1" and gets the export path "/q1".
            String pathnameToUse = qtreePathname;
            if (exportPathname != null) {
                pathnameToUse = exportPathname;
            }

            QtreeImpl qtree = (QtreeImpl) qtrees.get(qtreePathname);
            // A rule is kept only if its pathname names a qtree of this volume, or if its chosen
            // path equals the volume's junction path.
            if (qtree == null && (volume.getJunctionPath() == null || !volume.getJunctionPath().equals(pathnameToUse))) {
                // if filesystem is not related to current volume, skip it
                continue;
            }

            ExportImpl export = new ExportImpl(volume);
            export.setPath(pathnameToUse);

            // When the matched qtree has an empty name and the volume has no junction path yet,
            // the export path becomes the junction path, so later rules in this loop can match the
            // volume directly.
            if (qtree != null && qtree.getName().equals("") && volume.getJunctionPath() == null) {
                volume.setJunctionPath(export.getPath());
            }

            List<ExportSecurityRule> rules = new ArrayList<ExportSecurityRule>();

            // Only rules whose sec-flavor list includes "sys" are kept; rules with other flavors
            // are dropped from the export.
            for (NaElement securityRuleElem: exportElem.getChildByName("security-rules").getChildren()) {
                // TODO this should probably maybe maybe look for utf8 or something like that
                if (securityFlavorApplies(securityRuleElem, "sys")) {
                    rules.add(getExportSecurityRule(securityRuleElem));
                }
            }

            export.setSecurityRules(rules);

            // Exports are keyed by path, so a later rule with the same path replaces an earlier
            // one in the same qtree or volume.
            if (qtree != null) {
                qtree.getExports().put(export.getPath(), export);
            } else {
                volume.getRawExports().put(export.getPath(), export);
            }
        }

        volume.setQtrees(qtrees);

        LOGGER.debug("parse: end");

        // TODO may be able to avoid if (t instanceof ...)?
        if (reloadTarget instanceof Qtree) {
            Qtree qtree  = (Qtree) reloadTarget;
            return volume.getQtree(qtree.getPath());
        }

        if (reloadTarget instanceof Export) {
            Export export = (Export) reloadTarget;
            // An export target is looked up by path among the volume's exports; targets of any
            // other kind yield null.
            return (Refreshable) volume.getExports().get(export.getPath());
        }

        return null;
    }

    private boolean securityFlavorApplies(NaElement securityRuleInfo, String securityFlavor) {
        // Returns true only when a sec-flavor list exists and one of its entries has flavor
        // content equal to the requested flavor; otherwise returns false.
        if (securityRuleInfo.getChildByName("sec-flavor") != null) {
            List<NaElement> flavors = securityRuleInfo.getChildByName("sec-flavor").getChildren();
            for (NaElement flavor: flavors) {
                if (securityFlavor.equals(flavor.getChildContent("flavor"))) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }

    private ExportSecurityRuleImpl getExportSecurityRule(NaElement exportElement) {
        // Each host list is filled only when its element exists, so absent read-only, read-write
        // or root elements leave the corresponding lists unchanged.
        ExportSecurityRuleImpl securityRule = new ExportSecurityRuleImpl();

        if (exportElement.getChildByName("anon") != null) {
            securityRule.setAnonymousUser(exportElement.getChildContent("anon"));
        }

        if (exportElement.getChildByName("read-only") != null) {
            addOnlyNew(securityRule.getReadOnlyHosts(),
                    getHostnames(exportElement.getChildByName("read-only").getChildren()));
        }

        if (exportElement.getChildByName("read-write") != null) {
            addOnlyNew(securityRule.getReadWriteHosts(),
                    getHostnames(exportElement.getChildByName("read-write").getChildren()));
        }

        if (exportElement.getChildByName("root") != null) {
            addOnlyNew(securityRule.getRootAccessHosts(),
                    getHostnames(exportElement.getChildByName("root").getChildren()));
        }

        return securityRule;
    }

    private void addOnlyNew(List<String> existingHosts, List<String> newHosts) {
        // Duplicates are filtered only when the list already has entries. For example, existing
        // ["a"] merged with ["a", "b"] gives ["a", "b"], while an empty list takes newHosts
        // exactly as given.
        if (!existingHosts.isEmpty()) {
            for (String host: newHosts) {
                if (!existingHosts.contains(host)) {
                    existingHosts.add(host);
                }
            }
        } else {
            existingHosts.addAll(newHosts);
        }
    }

    private List<String> getHostnames(List<NaElement> exportElements) {
        ArrayList<String> list = new ArrayList<>();

        for (NaElement element: exportElements) {
            // Boolean.parseBoolean returns false for null, so a missing all-hosts or negate flag
            // counts as false. An all-hosts entry becomes the literal "all-hosts", and negated
            // entries are left out entirely.
            if (Boolean.parseBoolean(element.getChildContent("all-hosts"))) {
                list.add("all-hosts");
            } else {
                if (!Boolean.parseBoolean(element.getChildContent("negate"))) {
                    list.add(element.getChildContent("name"));
                }
            }
        }
        return list;
    }
}
