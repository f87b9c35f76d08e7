/*
 * Stand-in for a virtualization manager's engine (its REST API, version 3), which commands other
 * machines and can't be had here. The mobius web application's server talks to it through
 * ovirt-engine-sdk-java. This plain HTTP server on loopback answers the SDK calls that server
 * makes from in-memory data centers, clusters, hosts and their NICs, storage domains, VMs, templates,
 * disks, NICs, tags, CD-ROMs and events. The data is seeded from seed.xml beside this class, and
 * the calls change it. It reads and writes the SDK's own entity classes.
 * Start: java stubs.engine.EngineStandIn PORT [SEED_FILE] [ADDRESS=FOLDER ...], or
 * EngineStandIn.start(port) and stop(). ADDRESS=FOLDER (or export(address, folder)) names the local
 * folder behind an NFS server's address, as the controller stand-in's DATA/<vserver>: a domain's
 * files then lie in its path under it, and a disk copied for a template or to another domain gets
 * its image and .meta files written there, as a host would.
 */
package stubs.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.beanutils.PropertyUtils;
import org.ovirt.engine.sdk.entities.API;
import org.ovirt.engine.sdk.entities.Action;
import org.ovirt.engine.sdk.entities.BaseResource;
import org.ovirt.engine.sdk.entities.CdRom;
import org.ovirt.engine.sdk.entities.CdRoms;
import org.ovirt.engine.sdk.entities.Cluster;
import org.ovirt.engine.sdk.entities.Clusters;
import org.ovirt.engine.sdk.entities.DataCenter;
import org.ovirt.engine.sdk.entities.DataCenters;
import org.ovirt.engine.sdk.entities.Disk;
import org.ovirt.engine.sdk.entities.Disks;
import org.ovirt.engine.sdk.entities.Event;
import org.ovirt.engine.sdk.entities.Events;
import org.ovirt.engine.sdk.entities.Fault;
import org.ovirt.engine.sdk.entities.Host;
import org.ovirt.engine.sdk.entities.HostNIC;
import org.ovirt.engine.sdk.entities.HostNics;
import org.ovirt.engine.sdk.entities.Hosts;
import org.ovirt.engine.sdk.entities.NIC;
import org.ovirt.engine.sdk.entities.Nics;
import org.ovirt.engine.sdk.entities.ProductInfo;
import org.ovirt.engine.sdk.entities.Status;
import org.ovirt.engine.sdk.entities.StorageDomain;
import org.ovirt.engine.sdk.entities.StorageDomains;
import org.ovirt.engine.sdk.entities.Tag;
import org.ovirt.engine.sdk.entities.Tags;
import org.ovirt.engine.sdk.entities.Template;
import org.ovirt.engine.sdk.entities.Templates;
import org.ovirt.engine.sdk.entities.VM;
import org.ovirt.engine.sdk.entities.VMs;
import org.ovirt.engine.sdk.utils.SerializationHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the SDK's REST calls from in-memory lists: handle reads the body and, holding the
 * instance's lock, runs serve, which checks the session, splits the path into collection, parent
 * and entity segments, and passes the request to list, add, act or delete, while a thrown Fail
 * becomes a fault sent with its status. Sub-collections are filtered views of the same lists,
 * chosen by each entity's parent reference or, for a storage domain's disks, by the domains the
 * disk names, so one disk can show under a VM and under each of its domains. Replies are
 * marshalled copies, with a domain's used and available space worked out from its disks.
 */
public class EngineStandIn implements HttpHandler {
    private static final String ROOT = "/api";
    /** Each kind of entity: its collection's name, its class and its collection's class. */
    private static final Object[][] KINDS = {
        { "datacenters", DataCenter.class, DataCenters.class }, { "clusters", Cluster.class, Clusters.class },
        { "hosts", Host.class, Hosts.class }, { "hostnics", HostNIC.class, HostNics.class },
        { "storagedomains", StorageDomain.class, StorageDomains.class }, { "vms", VM.class, VMs.class },
        { "templates", Template.class, Templates.class }, { "disks", Disk.class, Disks.class },
        { "nics", NIC.class, Nics.class }, { "tags", Tag.class, Tags.class }, { "cdroms", CdRom.class, CdRoms.class },
        { "events", Event.class, Events.class } };
    /** The property by which an entity of a sub-collection names its parent, by the parent's collection. */
    private static final Map<String, String> PARENT = Map.of("hosts", "host", "vms", "vm", "templates", "template",
            "datacenters", "dataCenter");
    private static final Set<String> ACTIONS = Set.of("start", "stop", "activate", "deactivate", "copy");
    private static final String[] DEVICES = { "disks", "nics", "tags", "cdroms" };

    private final Map<String, List<BaseResource>> data = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    /** Bytes each storage domain holds, by its id. */
    private final Map<String, Long> capacity = new HashMap<>();
    private final long newDomainSize;
    /** The folders behind NFS exports, by the server's address. */
    private final Map<String, Path> exports = new HashMap<>();
    private ProductInfo productInfo;
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        EngineStandIn engine = new EngineStandIn(args.length > 1 && !args[1].contains("=") ? new FileInputStream(args[1]) : null);
        for (String arg : args) {
            if (arg.contains("=")) {
                engine.export(arg.substring(0, arg.indexOf('=')), new File(arg.substring(arg.indexOf('=') + 1)));
            }
        }
        engine.listen(Integer.parseInt(args[0]));
        System.out.println("Engine stand-in at " + engine.getUrl() + ROOT);
    }

    /** Starts a stand-in seeded from seed.xml on the given loopback port (0 picks a free one). */
    public static EngineStandIn start(int port) throws Exception {
        EngineStandIn engine = new EngineStandIn(null);
        engine.listen(port);
        return engine;
    }

    public EngineStandIn(InputStream seed) throws Exception {
        for (Object[] kind : KINDS) {
            data.put((String) kind[0], new ArrayList<>());
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(seed != null ? seed : EngineStandIn.class.getResourceAsStream("seed.xml")).getDocumentElement();
        newDomainSize = Long.parseLong(root.getAttribute("new_domain_size"));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            StringWriter xml = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(xml));
            if ("user".equals(element.getTagName())) {
                users.put(element.getAttribute("name"), element.getAttribute("password"));
            } else if ("session".equals(element.getTagName())) {
                sessions.add(element.getTextContent().trim());
            } else if ("product_info".equals(element.getTagName())) {
                productInfo = SerializationHelper.unmarshall(ProductInfo.class, xml.toString());
            } else {
                for (Object entity : items(SerializationHelper.unmarshall(type(element.getTagName(), 2), xml.toString()))) {
                    data.get(element.getTagName()).add((BaseResource) entity);
                }
            }
        }
        for (BaseResource domain : data.get("storagedomains")) {
            capacity.put(domain.getId(), ((StorageDomain) domain).getAvailable() + ((StorageDomain) domain).getUsed());
        }
    }

    /** Names the local folder behind the NFS server at the address. */
    public void export(String address, File folder) {
        exports.put(address, folder.toPath());
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The engine's address, without the /api the callers add. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int[] code = { 200 };
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = serve(exchange, body, code);
            }
        } catch (Fail e) {
            code[0] = e.code;
            reply = fault(e.getMessage());
        } catch (Exception e) {
            code[0] = 400;
            reply = fault(e.toString());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(code[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Paths: /api, /api/C, /api/C/ID, /api/C/ID/S, /api/C/ID/S/ID2, each entity path may end in an
     * action; matrix parameters (;max=10) follow the path, the search is the query.
     */
    private String serve(HttpExchange exchange, String body, int[] code) throws Exception {
        authenticate(exchange);
        String[] path = exchange.getRequestURI().getRawPath().split(";");
        Map<String, String> matrix = new HashMap<>();
        for (int i = 1; i < path.length; i++) {
            String[] pair = path[i].split("=", 2);
            matrix.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        List<String> s = new ArrayList<>();
        for (String segment : path[0].substring(ROOT.length()).split("/")) {
            if (!segment.isEmpty()) {
                s.add(segment);
            }
        }
        if (s.isEmpty()) {
            API api = new API();
            api.setProductInfo(productInfo);
            api.setTime(now());
            return SerializationHelper.marshall(API.class, api);
        }
        String method = exchange.getRequestMethod();
        String action = "POST".equals(method) && s.size() % 2 == 1 && ACTIONS.contains(s.get(s.size() - 1))
                ? s.remove(s.size() - 1) : null;
        if (s.size() > 4) {
            throw new Fail(404, "Not found");
        }
        String top = s.get(0);
        String parentId = s.size() > 2 ? s.get(1) : null;
        String sub = s.size() > 2 ? s.get(2) : null;
        String kind = sub == null ? top : "hosts".equals(top) && "nics".equals(sub) ? "hostnics" : sub;
        String collection = ROOT + "/" + top + (sub == null ? "" : "/" + parentId + "/" + sub);
        List<BaseResource> view = view(top, parentId, sub, kind);
        if (s.size() % 2 == 1) {
            if ("GET".equals(method)) {
                return list(kind, collection, view, exchange.getRequestURI().getRawQuery(), matrix);
            }
            if (!"POST".equals(method)) {
                throw new Fail(405, "Method not allowed");
            }
            BaseResource entity = (BaseResource) SerializationHelper.unmarshall(type(kind, 1), body);
            code[0] = 201;
            return out(collection, add(top, parentId, sub, kind, entity, matrix));
        }
        BaseResource entity = find(view, s.get(s.size() - 1));
        if (entity == null) {
            throw new Fail(404, "Entity not found: " + s.get(s.size() - 1));
        }
        if (action != null) {
            Action request = body.isEmpty() ? new Action() : SerializationHelper.unmarshall(Action.class, body);
            act(action, entity, request);
            request.setStatus(status("complete"));
            return SerializationHelper.marshall(Action.class, request);
        }
        if ("DELETE".equals(method)) {
            delete(top, sub, kind, entity);
            return "";
        }
        return out(collection, entity);
    }

    /** A known session (cookie or Authorization header) passes; right Basic credentials open one. */
    private void authenticate(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if ("JSESSIONID".equals(pair[0]) && pair.length > 1
                        && sessions.contains(URLDecoder.decode(pair[1], StandardCharsets.UTF_8))) {
                    return;
                }
            }
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(users.get(credentials[0]))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=" + ROOT);
                return;
            }
        } else if (authorization != null && sessions.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return;
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ENGINE\"");
        throw new Fail(401, "Unauthorized");
    }

    /** The stored entities of a collection; a sub-collection holds those that name its parent. */
    private List<BaseResource> view(String top, String parentId, String sub, String kind) {
        if (!data.containsKey(kind) || sub != null && !PARENT.containsKey(top) && !"storagedomains".equals(top)) {
            throw new Fail(404, "Not found");
        }
        if (sub == null) {
            return data.get(kind);
        }
        List<BaseResource> view = new ArrayList<>();
        for (BaseResource entity : data.get(kind)) {
            if (belongs(entity, top, parentId)) {
                view.add(entity);
            }
        }
        return view;
    }

    private boolean belongs(BaseResource entity, String top, String parentId) {
        if ("storagedomains".equals(top)) {
            for (StorageDomain domain : ((Disk) entity).getStorageDomains().getStorageDomains()) {
                if (parentId.equals(domain.getId())) {
                    return true;
                }
            }
            return false;
        }
        Object parent = property(entity, PARENT.get(top));
        return parent != null && parentId.equals(((BaseResource) parent).getId());
    }

    @SuppressWarnings("unchecked")
    private String list(String kind, String collection, List<BaseResource> view, String query, Map<String, String> matrix)
            throws Exception {
        String search = null;
        for (String parameter : query == null ? new String[0] : query.split("[&?]")) {
            if (parameter.startsWith("search=")) {
                search = URLDecoder.decode(parameter.substring(7), StandardCharsets.UTF_8);
            }
        }
        boolean caseSensitive = !"false".equals(matrix.get("case_sensitive"));
        int max = matrix.containsKey("max") ? Integer.parseInt(matrix.get("max")) : Integer.MAX_VALUE;
        Class<Object> type = (Class<Object>) type(kind, 2);
        Object wrapper = type.getDeclaredConstructor().newInstance();
        List<Object> items = items(wrapper);
        for (BaseResource entity : view) {
            if (items.size() < max && (search == null || matches(entity, search, caseSensitive))) {
                items.add(copy(collection, entity));
            }
        }
        return SerializationHelper.marshall(type, wrapper);
    }

    /** Search terms "key = value" joined by "or", a value plain or in double quotes; keys: name, datacenter, storage.name. */
    private boolean matches(BaseResource entity, String search, boolean caseSensitive) {
        // Only exact equality with the whole value is tested here, and terms can only be joined by
        // or; the engine's search language also has and, more keys and operators, and * as a
        // wildcard inside a value.
        for (String term : search.split("(?i)\\s+or\\s+")) {
            String[] pair = term.split("=", 2);
            String value = pair[1].trim().replaceAll("^\"(.*)\"$", "$1");
            for (String actual : values(entity, pair[0].trim())) {
                if (caseSensitive ? value.equals(actual) : value.equalsIgnoreCase(actual)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> values(BaseResource entity, String key) {
        List<String> values = new ArrayList<>();
        if ("name".equals(key)) {
            values.add(entity.getName());
        } else if ("datacenter".equals(key)) {
            BaseResource holder = entity instanceof Host ? find(data.get("clusters"), ((Host) entity).getCluster().getId()) : entity;
            Object ref = holder == null ? null : property(holder, "dataCenter");
            BaseResource dataCenter = ref == null ? null : find(data.get("datacenters"), ((BaseResource) ref).getId());
            if (dataCenter != null) {
                values.add(dataCenter.getName());
            }
        } else if ("storage.name".equals(key)) {
            for (BaseResource disk : view("vms", entity.getId(), "disks", "disks")) {
                for (StorageDomain ref : ((Disk) disk).getStorageDomains().getStorageDomains()) {
                    BaseResource domain = find(data.get("storagedomains"), ref.getId());
                    if (domain != null) {
                        values.add(domain.getName());
                    }
                }
            }
        } else {
            throw new Fail(400, "Unknown search key " + key);
        }
        return values;
    }

    private BaseResource add(String top, String parentId, String sub, String kind, BaseResource entity,
            Map<String, String> matrix) throws IOException {
        List<BaseResource> all = data.get(kind);
        if ("datacenters".equals(top) && sub != null) {
            StorageDomain domain = (StorageDomain) need(all, entity);
            if (domain.getDataCenter() != null) {
                throw new Fail(409, "Cannot attach Storage. Storage Domain is already attached to a Data Center.");
            }
            domain.setDataCenter(ref(new DataCenter(), parentId));
            domain.setStatus(status("maintenance"));
            return domain;
        }
        BaseResource old = entity.getId() == null ? null : find(all, entity.getId());
        if ("vms".equals(top) && old instanceof Disk) {
            setParent(old, top, parentId);
            ((Disk) old).setActive(Boolean.TRUE.equals(((Disk) entity).getActive()));
            return old;
        }
        if (!"true".equals(matrix.get("unregistered"))) {
            entity.setId(UUID.randomUUID().toString());
        } else if (old != null) {
            throw new Fail(409, "Cannot register Disk. The disk is already registered.");
        }
        if (sub == null && entity.getName() != null && findByName(all, entity.getName()) != null) {
            throw new Fail(409, "Cannot add " + kind + ". The name is already in use.");
        }
        if (sub != null && !"storagedomains".equals(top)) {
            setParent(entity, top, parentId);
        }
        if (entity instanceof StorageDomain) {
            ((StorageDomain) entity).setStatus(status("unattached"));
            ((StorageDomain) entity).setDataCenter(null);
            capacity.put(entity.getId(), newDomainSize);
        } else if (entity instanceof VM) {
            addVm((VM) entity);
        } else if (entity instanceof Template) {
            addTemplate((Template) entity);
        } else if (entity instanceof Disk) {
            Disk disk = (Disk) entity;
            disk.setStatus(status("ok"));
            if ("storagedomains".equals(top)) {
                disk.setStorageDomains(new StorageDomains());
                disk.getStorageDomains().getStorageDomains().add(ref(new StorageDomain(), parentId));
            } else if (disk.getStorageDomains() == null) {
                disk.setStorageDomains(new StorageDomains());
            }
            disk.setActualSize(disk.getActualSize() == null ? 0L : disk.getActualSize());
        } else if (entity instanceof Event) {
            Event event = (Event) entity;
            for (BaseResource other : all) {
                if (Objects.equals(((Event) other).getOrigin(), event.getOrigin())
                        && Objects.equals(((Event) other).getCustomId(), event.getCustomId())) {
                    throw new Fail(400, "Event with the same custom id already exists.");
                }
            }
            event.setTime(now());
        }
        all.add(entity);
        return entity;
    }

    /** A new VM is down; its NICs, tags and CD-ROMs in the request become its own. */
    private void addVm(VM vm) {
        vm.setStatus(status("down"));
        vm.setDeleteProtected(Boolean.TRUE.equals(vm.getDeleteProtected())); // the engine's default: false
        vm.setCluster(ref(new Cluster(), need(data.get("clusters"), vm.getCluster()).getId()));
        vm.setTemplate(ref(new Template(), need(data.get("templates"), vm.getTemplate()).getId()));
        Object[] devices = { vm.getNics(), vm.getTags(), vm.getCdRoms() }; // DEVICES[1..3]
        for (int i = 0; i < devices.length; i++) {
            for (Object device : devices[i] == null ? List.of() : items(devices[i])) {
                ((BaseResource) device).setId(UUID.randomUUID().toString());
                setParent((BaseResource) device, "vms", vm.getId());
                data.get(DEVICES[i + 1]).add((BaseResource) device);
            }
        }
        vm.setNics(null);
        vm.setTags(null);
        vm.setCdroms(null);
    }

    /** A template is made from a VM that is down, with copies of its disks. */
    private void addTemplate(Template template) throws IOException {
        VM vm = (VM) need(data.get("vms"), template.getVm());
        if (!"down".equals(vm.getStatus().getState())) {
            throw new Fail(409, "Cannot add Template. VM must be down.");
        }
        template.setCluster(vm.getCluster());
        template.setCpu(vm.getCpu());
        template.setMemory(vm.getMemory());
        template.setOs(vm.getOs());
        template.setType(vm.getType());
        // The template is ready at once here and its disks are copied before the reply; in the
        // engine a new template stays locked while its disks are copied.
        template.setStatus(status("ok"));
        for (BaseResource disk : view("vms", vm.getId(), "disks", "disks")) {
            Disk copy = (Disk) dup(disk);
            copy.setId(UUID.randomUUID().toString());
            copy.setImageId(UUID.randomUUID().toString());
            copy.setVm(null);
            copy.setActive(null);
            setParent(copy, "templates", template.getId());
            data.get("disks").add(copy);
            for (StorageDomain domain : copy.getStorageDomains().getStorageDomains()) {
                copyImage((Disk) disk, domain.getId(), copy, domain.getId());
            }
        }
    }

    private void act(String action, BaseResource entity, Action request) throws IOException {
        if ("start".equals(action) || "stop".equals(action)) {
            ((VM) entity).setStatus(status("start".equals(action) ? "up" : "down"));
        } else if ("copy".equals(action)) {
            BaseResource domain = need(data.get("storagedomains"), request.getStorageDomain());
            if (!belongs(entity, "storagedomains", domain.getId())) {
                // The image is copied and the domain added before the reply here; in the engine a
                // disk copy runs as a background task, with the disk locked until it ends.
                copyImage((Disk) entity, ((Disk) entity).getStorageDomains().getStorageDomains().get(0).getId(), (Disk) entity, domain.getId());
                ((Disk) entity).getStorageDomains().getStorageDomains().add(ref(new StorageDomain(), domain.getId()));
            }
        } else if (entity instanceof Disk) {
            ((Disk) entity).setActive("activate".equals(action));
        } else {
            ((StorageDomain) entity).setStatus(status("activate".equals(action) ? "active" : "maintenance"));
        }
    }

    /** The folder of a disk's image files on a domain behind a named export, else null. */
    private Path images(String domainId, Disk disk) {
        StorageDomain domain = (StorageDomain) find(data.get("storagedomains"), domainId);
        Path folder = domain == null || domain.getStorage() == null ? null : exports.get(domain.getStorage().getAddress());
        return folder == null ? null : folder.resolve(domain.getStorage().getPath().replaceFirst("^/", "")).resolve(domainId + "/images/" + disk.getId());
    }

    /** Writes a disk's image and .meta files from another's, as the host that copies it would. */
    private void copyImage(Disk from, String fromDomain, Disk to, String toDomain) throws IOException {
        Path source = images(fromDomain, from);
        Path target = images(toDomain, to);
        if (source == null || target == null || !Files.exists(source.resolve(from.getImageId()))) {
            return;
        }
        Files.createDirectories(target);
        Files.copy(source.resolve(from.getImageId()), target.resolve(to.getImageId()), StandardCopyOption.REPLACE_EXISTING);
        Path meta = source.resolve(from.getImageId() + ".meta");
        if (Files.exists(meta)) {
            Files.write(target.resolve(to.getImageId() + ".meta"), new String(Files.readAllBytes(meta), StandardCharsets.UTF_8)
                    .replace(fromDomain, toDomain).replace(from.getId(), to.getId()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void delete(String top, String sub, String kind, BaseResource entity) {
        String id = entity.getId();
        if ("datacenters".equals(top) && sub != null) {
            ((StorageDomain) entity).setDataCenter(null);
            ((StorageDomain) entity).setStatus(status("unattached"));
            return;
        }
        // Nothing is checked before removal here; the engine refuses to remove a VM that is
        // running or that has delete protection set.
        data.get(kind).remove(entity);
        if (sub != null) {
            return;
        }
        if (entity instanceof StorageDomain) {
            capacity.remove(id);
            for (BaseResource disk : view("storagedomains", id, "disks", "disks")) {
                List<StorageDomain> domains = ((Disk) disk).getStorageDomains().getStorageDomains();
                domains.removeIf(domain -> id.equals(domain.getId()));
                if (domains.isEmpty()) {
                    data.get("disks").remove(disk);
                }
            }
        } else if (entity instanceof VM || entity instanceof Template) {
            for (String device : DEVICES) {
                data.get(device).removeIf(other -> belongs(other, kind, id));
            }
        }
    }

    /** A copy to send, with its address; a storage domain's used space is that of its disks. */
    private BaseResource copy(String collection, BaseResource entity) {
        BaseResource copy = dup(entity);
        copy.setHref(collection + "/" + copy.getId());
        if (copy instanceof StorageDomain) {
            long used = 0;
            for (BaseResource disk : view("storagedomains", copy.getId(), "disks", "disks")) {
                used += ((Disk) disk).getActualSize() == null ? 0 : ((Disk) disk).getActualSize();
            }
            ((StorageDomain) copy).setUsed(used);
            ((StorageDomain) copy).setAvailable(capacity.get(copy.getId()) - used);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private String out(String collection, BaseResource entity) {
        return SerializationHelper.marshall((Class<BaseResource>) entity.getClass(), copy(collection, entity));
    }

    @SuppressWarnings("unchecked")
    private static BaseResource dup(BaseResource entity) {
        Class<BaseResource> type = (Class<BaseResource>) entity.getClass();
        return SerializationHelper.unmarshall(type, SerializationHelper.marshall(type, entity));
    }

    /** A kind's entity class (column 1) or its collection's class (column 2). */
    private static Class<?> type(String name, int column) {
        for (Object[] kind : KINDS) {
            if (kind[0].equals(name)) {
                return (Class<?>) kind[column];
            }
        }
        throw new Fail(404, "Not found");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> items(Object collection) {
        try {
            for (Method method : collection.getClass().getMethods()) {
                if (method.getName().startsWith("get") && method.getReturnType() == List.class) {
                    return (List<Object>) method.invoke(collection);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No items in " + collection);
    }

    private static Object property(Object bean, String name) {
        try {
            return PropertyUtils.getProperty(bean, name);
        } catch (ReflectiveOperationException e) {
            throw new Fail(404, "Not found");
        }
    }

    private static void setParent(BaseResource entity, String top, String parentId) {
        try {
            String name = PARENT.get(top);
            BaseResource parent = (BaseResource) ((Class<?>) PropertyUtils.getPropertyType(entity, name)).getDeclaredConstructor().newInstance();
            PropertyUtils.setProperty(entity, name, ref(parent, parentId));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BaseResource find(List<BaseResource> list, String id) {
        for (BaseResource entity : list) {
            if (entity.getId().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    private static BaseResource findByName(List<BaseResource> list, String name) {
        for (BaseResource entity : list) {
            if (name.equals(entity.getName())) {
                return entity;
            }
        }
        return null;
    }

    /** The entity a reference names by id, else by name. */
    private static BaseResource need(List<BaseResource> list, BaseResource ref) {
        BaseResource entity = ref == null ? null : ref.getId() != null ? find(list, ref.getId()) : findByName(list, ref.getName());
        if (entity == null) {
            throw new Fail(404, "Entity not found: " + (ref == null ? null : ref.getId() != null ? ref.getId() : ref.getName()));
        }
        return entity;
    }

    private static <T extends BaseResource> T ref(T entity, String id) {
        entity.setId(id);
        return entity;
    }

    private static Status status(String state) {
        Status status = new Status();
        status.setState(state);
        return status;
    }

    private static XMLGregorianCalendar now() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fault(String detail) {
        Fault fault = new Fault();
        fault.setReason("Operation Failed");
        fault.setDetail("[" + detail + "]");
        return SerializationHelper.marshall(Fault.class, fault);
    }

    /** A refusal, sent as a fault with its HTTP status. */
    private static class Fail extends RuntimeException {
        private final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
