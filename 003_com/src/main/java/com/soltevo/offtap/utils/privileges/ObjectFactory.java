package com.soltevo.offtap.utils.privileges;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.soltevo.offtap.utils.privileges
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace makes every element unqualified, matching the "{}" references in the
     * schema fragments. These names must match the element names used in the binding classes, or
     * marshalling and unmarshalling will not line up.
     */
    private final static QName _Product_QNAME = new QName("", "product");
    private final static QName _ClusterMode_QNAME = new QName("", "cluster-mode");
    private final static QName _AllAccess_QNAME = new QName("", "all-access");
    private final static QName _AdminVserver_QNAME = new QName("", "admin-vserver");
    private final static QName _ReadOnly_QNAME = new QName("", "read-only");
    private final static QName _Command_QNAME = new QName("", "command");
    private final static QName _Api_QNAME = new QName("", "api");
    private final static QName _Release_QNAME = new QName("", "release");
    private final static QName _DirectVserver_QNAME = new QName("", "direct-vserver");
    private final static QName _SevenMode_QNAME = new QName("", "seven-mode");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.soltevo.offtap.utils.privileges
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of
     * {@link ClusterModeType }
     *
     * @return {@link ClusterModeType }
     *
     */
    public ClusterModeType createClusterModeType() {
        // The create methods call plain constructors. Fields start null, and list properties are
        // created on first access.
        return new ClusterModeType();
    }

    /**
     * Create an instance of
     * {@link ProductType }
     *
     * @return {@link ProductType }
     *
     */
    public ProductType createProductType() {
        return new ProductType();
    }

    /**
     * Create an instance of
     * {@link VserverType }
     *
     * @return {@link VserverType }
     *
     */
    public VserverType createVserverType() {
        return new VserverType();
    }

    /**
     * Create an instance of
     * {@link CommandGroupType }
     *
     * @return {@link CommandGroupType }
     *
     */
    public CommandGroupType createCommandGroupType() {
        return new CommandGroupType();
    }

    /**
     * Create an instance of
     * {@link CommandType }
     *
     * @return {@link CommandType }
     *
     */
    public CommandType createCommandType() {
        return new CommandType();
    }

    /**
     * Create an instance of
     * {@link ReleaseType }
     *
     * @return {@link ReleaseType }
     *
     */
    public ReleaseType createReleaseType() {
        return new ReleaseType();
    }

    /**
     * Create an instance of
     * {@link SevenModeType }
     *
     * @return {@link SevenModeType }
     *
     */
    public SevenModeType createSevenModeType() {
        return new SevenModeType();
    }

    /**
     * Create an instance of
     * {@link CModeRoleType }
     *
     * @return {@link CModeRoleType }
     *
     */
    public CModeRoleType createCModeRoleType() {
        return new CModeRoleType();
    }

    /**
     * Create an instance of
     * {@link SevenModeRoleType }
     *
     * @return {@link SevenModeRoleType }
     *
     */
    public SevenModeRoleType createSevenModeRoleType() {
        return new SevenModeRoleType();
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link ProductType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link ProductType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "product")
    public JAXBElement<ProductType> createProduct(ProductType value) {
        // Wraps a value with its element name so a type without a root-element annotation can be
        // marshalled as a top-level element. A null scope declares a global element.
        return new JAXBElement<ProductType>(_Product_QNAME, ProductType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link ClusterModeType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link ClusterModeType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "cluster-mode")
    public JAXBElement<ClusterModeType> createClusterMode(ClusterModeType value) {
        return new JAXBElement<ClusterModeType>(_ClusterMode_QNAME, ClusterModeType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link CommandGroupType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link CommandGroupType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "all-access")
    public JAXBElement<CommandGroupType> createAllAccess(CommandGroupType value) {
        // all-access and read-only share CommandGroupType, so only the element name tells them
        // apart.
        return new JAXBElement<CommandGroupType>(_AllAccess_QNAME, CommandGroupType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link VserverType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link VserverType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "admin-vserver")
    public JAXBElement<VserverType> createAdminVserver(VserverType value) {
        // admin-vserver and direct-vserver share VserverType and differ only in element name.
        return new JAXBElement<VserverType>(_AdminVserver_QNAME, VserverType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link CommandGroupType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link CommandGroupType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "read-only")
    public JAXBElement<CommandGroupType> createReadOnly(CommandGroupType value) {
        // Same type as all-access, wrapped under the read-only name.
        return new JAXBElement<CommandGroupType>(_ReadOnly_QNAME, CommandGroupType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link CommandType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link CommandType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "command")
    public JAXBElement<CommandType> createCommand(CommandType value) {
        // command and api both carry CommandType, so the same version bounds apply to either
        // element.
        return new JAXBElement<CommandType>(_Command_QNAME, CommandType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link CommandType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link CommandType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "api")
    public JAXBElement<CommandType> createApi(CommandType value) {
        // Only the element name differs from createCommand.
        return new JAXBElement<CommandType>(_Api_QNAME, CommandType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link ReleaseType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link ReleaseType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "release")
    public JAXBElement<ReleaseType> createRelease(ReleaseType value) {
        // A release holds an optional seven-mode and an optional cluster-mode section.
        return new JAXBElement<ReleaseType>(_Release_QNAME, ReleaseType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link VserverType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link VserverType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "direct-vserver")
    public JAXBElement<VserverType> createDirectVserver(VserverType value) {
        return new JAXBElement<VserverType>(_DirectVserver_QNAME, VserverType.class, null, value);
    }

    /**
     * Create an instance of
     * {@link JAXBElement }{@code <}
     * {@link SevenModeType }{@code >}
     *
     * @param value
     * @return {@link JAXBElement }{@code <}
     * {@link SevenModeType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "seven-mode")
    public JAXBElement<SevenModeType> createSevenMode(SevenModeType value) {
        return new JAXBElement<SevenModeType>(_SevenMode_QNAME, SevenModeType.class, null, value);
    }
}
