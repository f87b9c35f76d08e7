package com.soltevo.offtap.ndmpcopy.util;

/***
 * This class defines the Ndmp Constants which are used by various other 
 * classes of this package.
 */

public class NdmpCons
{

    // Ndmp Message types
    final public static int    NDMP_MESSAGE_REQUEST = 0x0;
    final public static int    NDMP_MESSAGE_REPLY = 0x1;

    // Error Codes corresponding to the ndmp_error field of some reply messages
    final public static int    NDMP_NO_ERR = 0;
    final public static int    NDMP_NOT_SUPPORTED_ERR = 1;
    final public static int    NDMP_DEVICE_BUSY_ERR = 2;
    final public static int    NDMP_DEVICE_OPENED_ERR = 3;
    final public static int    NDMP_NOT_AUTHORIZED_ERR = 4;
    final public static int    NDMP_PERMISSION_ERR = 5;
    final public static int    NDMP_DEV_NOT_OPEN_ERR = 6;
    final public static int    NDMP_IO_ERR = 7;
    final public static int    NDMP_TIMEOUT_ERR = 8;
    final public static int    NDMP_ILLEGAL_ARGS_ERR = 9;
    final public static int    NDMP_NO_TAPE_LOADED_ERR = 10;
    final public static int    NDMP_WRITE_PROTECT_ERR = 11;
    final public static int    NDMP_EOF_ERR = 12;      /* not an error */
    final public static int    NDMP_EOM_ERR = 13;      /* not an error */
    final public static int    NDMP_FILE_NOT_FOUND_ERR = 14;
    final public static int    NDMP_BAD_FILE_ERR = 15;
    final public static int    NDMP_NO_DEVICE_ERR = 16;
    final public static int    NDMP_NO_BUS_ERR = 17;
    final public static int    NDMP_XDR_DECODE_ERR = 18;
    final public static int    NDMP_ILLEGAL_STATE_ERR = 19;
    final public static int    NDMP_UNDEFINED_ERR = 20;
    final public static int    NDMP_XDR_ENCODE_ERR = 21;
    final public static int    NDMP_NO_MEM_ERR = 22;
    final public static int    NDMP_CONNECT_ERR = 23;


    final public static String  [] ErrStrings =
    {
	        "NDMP_NO_ERR",
	        "NDMP_NOT_SUPPORTED_ERR",
	        "NDMP_DEVICE_BUSY_ERR",
	        "NDMP_DEVICE_OPENED_ERR",
	        "NDMP_NOT_AUTHORIZED_ERR",
	        "NDMP_PERMISSION_ERR",
	        "NDMP_DEV_NOT_OPEN_ERR",
	        "NDMP_IO_ERR",
	        "NDMP_TIMEOUT_ERR",
	        "NDMP_ILLEGAL_ARGS_ERR",
	        "NDMP_NO_TAPE_LOADED_ERR",
	        "NDMP_WRITE_PROTECT_ERR",
	        "NDMP_EOF_ERR",
	        "NDMP_EOM_ERR",
	        "NDMP_FILE_NOT_FOUND_ERR",
	        "NDMP_BAD_FILE_ERR",
	        "NDMP_NO_DEVICE_ERR",
	        "NDMP_NO_BUS_ERR",
	        "NDMP_XDR_DECODE_ERR",
	        "NDMP_ILLEGAL_STATE_ERR",
	        "NDMP_UNDEFINED_ERR",
	        "NDMP_XDR_ENCODE_ERR",
	        "NDMP_NO_MEM_ERR",
	        "NDMP_CONNECT_ERR"
    };

    /**
     * For NDMP_CONFIG_GET_HOST_INFO
     * host_info.os_type
     */
    final public static String OS_TYPE_IBM = "IBM";
    final public static String OS_VERS_IBM = "Data ONTAP" ;
    final public static String OS_TYPE_NETAPP = "NetApp";
    final public static String OS_VERS_NETAPP = "NetApp" ;

    // Define Message and Interface Names
    final public static String ProtocolName = "Ndmp";
    final public static String NameDelimiter = "_";
    final public static String ClassName = "Message";
    public static final int MAX_RETRY_COUNT = 50;

    final public static String [] InterfaceName =
    {
	        "Config",
	        "Scsi",
	        "Tape",
	        "Data",
	        "Notify",
	        "Log",
	        "Fh",
	        "",
	        "Connect",
	        "Mover"
    };


    final public static String [][]  MsgName =
    {
	    {"GetHostInfo", "", "GetConnectionType", "GetAuthAttr", "GetBuTypeInfo", "GetFsInfo",
	     "GetTapeInfo", "GetScsiInfo", "GetServerInfo"},
	    {"Open", "Close", "GetState", "SetTarget", "ResetDevice", "ResetBus", "ExecuteCdb"},
	    {"Open", "Close", "GetState", "Mtio", "Write", "Read", "", "ExecuteCdb"},
	    {"GetState", "StartBackup", "StartRecover", "Abort", "GetEnv", "", "", "Stop", "", "Listen", "Connect"},
	    {"", "DataHalted", "Connected",  "MoverHalted", "MoverPaused", "DataRead"},
	    {"", "", "Files", "Message"},
	    {"", "", "", "AddFile", "AddDir", "AddNode"},
	    {""},
	    {"Open", "ClientAuth", "Close", "ServerAuth"},
	    {"GetState", "Listen", "Continue", "Abort", "Stop", "SetWindow", "Read", "Close", "SetRecordSize", "Connect"}
    };

    final public static String [] MsgTypeName = {"Request", "RReply"};

    // Define the specific Message Ids

    // NDMP CONNECT API

    final public static int NDMP_CONNECT_OPEN = 0x900;
    final public static int NDMP_CONNECT_CLIENT_AUTH = 0x901;

    /**
     * Alias of NDMP_CONNECT_CLIENT_AUTH.
     */
    final public static int NDMP_CONNECT_AUTH = 0x901;
    final public static int NDMP_CONNECT_CLOSE = 0x902;
    final public static int NDMP_CONNECT_SERVER_AUTH = 0x903;

    // NDMP CONFIG API

    final public static int NDMP_CONFIG_GET_HOST_INFO = 0x100;
    final public static int NDMP_CONFIG_GET_BUTYPE_ATTR = 0x101;

    /**
     * NDMP_CONFIG_GET_CONNECTION_TYPE and NDMP_CONFIG_GET_MOVER_TYPE
     * share the same message id.
     */
    final public static int  NDMP_CONFIG_GET_CONNECTION_TYPE = 0x0102;
    final public static int  NDMP_CONFIG_GET_MOVER_TYPE = 0x0102;

    final public static int  NDMP_CONFIG_GET_AUTH_TYPE_ATTR = 0x0103;
    final public static int  NDMP_CONFIG_GET_BUTYPE_INFO = 0x0104;
    final public static int  NDMP_CONFIG_GET_FS_INFO = 0x105;
    final public static int  NDMP_CONFIG_GET_TAPE_INFO = 0x0106;
    final public static int  NDMP_CONFIG_GET_SCSI_INFO = 0x0107;
    final public static int  NDMP_CONFIG_GET_SERVER_INFO = 0x0108;
    // SCSI Interface

    final public static int  NDMP_SCSI_OPEN = 0x0200;
    final public static int  NDMP_SCSI_CLOSE = 0x0201;
    final public static int  NDMP_SCSI_GET_STATE = 0x0202;
    final public static int  NDMP_SCSI_SET_TARGET = 0x0203;
    final public static int  NDMP_SCSI_RESET_DEVICE = 0x0204;
    final public static int  NDMP_SCSI_RESET_BUS = 0x205;
    final public static int  NDMP_SCSI_EXECUTE_CDB = 0x206;
    // TAPE Interface

    final public static int  NDMP_TAPE_OPEN = 0x0300;
    final public static int  NDMP_TAPE_CLOSE = 0x0301;
    final public static int  NDMP_TAPE_GET_STATE = 0x302;
    final public static int  NDMP_TAPE_MTIO = 0x0303;
    final public static int  NDMP_TAPE_WRITE = 0x0304;
    final public static int  NDMP_TAPE_READ  =0x0305;
    final public static int  NDMP_TAPE_RESVD1 = 0x0306;
    /**
     * NDMP_TAPE_SET_RECORD_SIZE shares its message id with NDMP_TAPE_RESVD1.
     */

    final public static int  NDMP_TAPE_SET_RECORD_SIZE =  0x0306;
    final public static int  NDMP_TAPE_EXECUTE_CDB = 0x0307,

        // DATA Interface

    NDMP_DATA_GET_STATE  = 0x0400,
	NDMP_DATA_START_BACKUP = 0x0401,
	NDMP_DATA_START_RECOVER = 0x0402,
	NDMP_DATA_ABORT = 0x0403,
	NDMP_DATA_GET_ENV = 0x0404,
	NDMP_DATA_RESVD1 = 0x0405,
	NDMP_DATA_RESVD2 = 0x0406,
	NDMP_DATA_STOP = 0x0407,
	NDMP_DATA_CONTINUE = 0x0408,
	NDMP_DATA_LISTEN = 0x0409,
	NDMP_DATA_CONNECT  = 0x040a,

	// NOTIFY Interface
	NDMP_NOTIFY_PAUSED = 0x0500,
	NDMP_NOTIFY_DATA_HALTED = 0x0501,
	NDMP_NOTIFY_CONNECTED = 0x0502,
	NDMP_NOTIFY_MOVER_HALTED =  0x0503,
	NDMP_NOTIFY_MOVER_PAUSED = 0x0504,
	NDMP_NOTIFY_DATA_READ = 0x0505,

	// LOG Interface

	NDMP_LOG_LOG = 0x0600,
	NDMP_LOG_DEBUG = 0x0601,
	NDMP_LOG_FILE = 0x0602,
	NDMP_LOG_MESSAGE = 0x0603,

	// FH Interface
	NDMP_FH_ADD_UNIX_PATH  = 0x0700,
	NDMP_FH_ADD_UNIX_DIR = 0x0701,
	NDMP_FH_ADD_UNIX_NODE = 0x0702,
	NDMP_FH_ADD_FILE  = 0x0703,
	NDMP_FH_ADD_DIR  = 0x0704,
	NDMP_FH_ADD_NODE = 0x0705,


	// Mover Interface

	NDMP_MOVER_GET_STATE = 0x0a00,
	NDMP_MOVER_LISTEN = 0x0a01,
	NDMP_MOVER_CONTINUE = 0x0a02,
	NDMP_MOVER_ABORT = 0x0a03,
	NDMP_MOVER_STOP  =  0x0a04,
	NDMP_MOVER_SET_WINDOW = 0x0a05,
	NDMP_MOVER_READ  =  0x0a06,
	NDMP_MOVER_CLOSE =  0x0a07,
	NDMP_MOVER_SET_RECORD_SIZE = 0x0a08,
	NDMP_MOVER_CONNECT = 0x0a09,

	NDMP_VENDORS_BASE = 0xf000,
	NDMP_RESERVED  = 0xff00;


    // ListenErrorCb: transport layer errors

    final public static int
	NDMP_CONNECTED = 0,
	NDMP_SHUTDOWN = 1,
	NDMP_REFUSED = 2;

    /**
     * Define ndmp_auth_attr
     */
    final public static int
    	NDMP_AUTH_NONE = 0,
    	NDMP_AUTH_TEXT = 1,
	NDMP_AUTH_MD5 = 2,
    	NDMP_AUTH_DIGEST_LEN = 16,
    	NDMP_PASSWD_SIGNIFICANT_LEN = 16;

    /**
     * NDMP Backup Modes
     */

    final public static int
    NDMP_NO_BACKUP_FILELIST = 0x00000001,
    NDMP_NO_BACKUP_FHINFO = 0x00000002,
    NDMP_NO_RECOVER_FILELIST = 0x00000004,
    NDMP_NO_RECOVER_FHINFO = 0x00000008,
    NDMP_NO_RECOVER_RESVD  =    0x00000010,
    NDMP_NO_RECOVER_INC_ONLY=   0x00000020;

    /**
     * Define ndmp backup types
     */

    final public static int
    NDMP_BUTYPE_BACKUP_FILE_HISTORY = 0x00000001,
    NDMP_BUTYPE_BACKUP_FILELIST = 0x00000002,
    NDMP_BUTYPE_RECOVER_FILELIST = 0x00000004,
    NDMP_BUTYPE_BACKUP_DIRECT = 0x00000008,
    NDMP_BUTYPE_RECOVER_DIRECT = 0x00000010,
    NDMP_BUTYPE_BACKUP_INCREMENTAL = 0x00000020,
    NDMP_BUTYPE_RECOVER_INCREMENTAL = 0x00000040,
    NDMP_BUTYPE_BACKUP_UTF8 = 0x00000080,
    NDMP_BUTYPE_RECOVER_UTF8 = 0x00000100;

    /**
     * fs_invalid constants
     */

    final public static int
    NDMP_FS_INFO_TOTAL_SIZE_INVALID = 0x00000001,
    NDMP_FS_INFO_USED_SIZE_INVALID = 0x00000002,
    NDMP_FS_INFO_AVAIL_SIZE_INVALID = 0x00000004,
    NDMP_FS_INFO_TOTAL_INODES_INVALID = 0x00000008,
    NDMP_FS_INFO_USED_INODES_INVALID = 0x00000010;

    // Tape Attribute Constants
    final public static int
    NDMP_TAPE_ATTR_REWIND = 0x00000001,
    NDMP_TAPE_ATTR_UNLOAD = 0x00000002;


    // Data State Constants

    final public static int
    NDMP_DATA_STATE_IDLE = 0,
        NDMP_DATA_STATE_ACTIVE = 1,
        NDMP_DATA_STATE_HALTED = 2,
        NDMP_DATA_STATE_LISTEN = 3,
        NDMP_DATA_STATE_CONNECTED = 4,

        // For Version 1

        NDMP_DATA_STATE_PAUSED_v1 = 2,
        NDMP_DATA_STATE_HALTED_v1 = 3,

        NDMP_DATA_STATE_EST_BYTES_REMAIN  = 1,
        NDMP_DATA_STATE_EST_TIME_REMAIN = 2;

    // Data Operation Constants

    final public static int
    NDMP_DATA_OP_NOACTION =  0,
    NDMP_DATA_OP_BACKUP =   1,
    NDMP_DATA_OP_RESTORE  = 2;

    //Data Halt Reason Constants

    final public static int
    NDMP_DATA_HALT_NA =  0,
    NDMP_DATA_HALT_SUCCESSFUL = 1,
    NDMP_DATA_HALT_ABORTED = 2,
    NDMP_DATA_HALT_INTERNAL_ERROR = 3,
    NDMP_DATA_HALT_CONNECT_ERROR = 4,

        // V1 constants

        NDMP_DATA_HALT_MEDIA_ERROR_v1 = 3,
        NDMP_DATA_HALT_INTERNAL_ERROR_v1 = 4;

        // Mover Constants

        final public static int
        NDMP_MOVER_STATE_IDLE =  0,
            NDMP_MOVER_STATE_LISTEN = 1,
            NDMP_MOVER_STATE_ACTIVE = 2,
            NDMP_MOVER_STATE_PAUSED  = 3,
            NDMP_MOVER_STATE_HALTED = 4,

            NDMP_MOVER_PAUSE_NA = 0,
            NDMP_MOVER_PAUSE_EOM = 1,
            NDMP_MOVER_PAUSE_EOF = 2,
            NDMP_MOVER_PAUSE_SEEK = 3,
            NDMP_MOVER_PAUSE_MEDIA_ERROR = 4,
            NDMP_MOVER_PAUSE_EOW = 5,

            NDMP_MOVER_HALT_NA  = 0,
            NDMP_MOVER_HALT_CONNECTION_CLOSED = 1,
            NDMP_MOVER_HALT_ABORTED = 2,
            NDMP_MOVER_HALT_INTERNAL_ERROR  = 3,
            NDMP_MOVER_HALT_CONNECT_ERROR = 4,

            NDMP_MOVER_MODE_READ = 0,
            NDMP_MOVER_MODE_WRITE = 1,
            NDMP_MOVER_MODE_DATA = 2;
        // Addresses

        final public static int
        NDMP_ADDR_LOCAL = 0,
        NDMP_ADDR_TCP = 1,
        NDMP_ADDR_FC = 2,
        NDMP_ADDR_IPC = 3;

        // SCSI Constants

        final public static int
        NDMP_SCSI_DATA_IN = 1,
            NDMP_SCSI_DATA_OUT = 2,
            NDMP_SCSI_CDB_TIMEOUT = 900;

        // TAPE Modes

        final public static int
        NDMP_TAPE_NOREWIND = 8,
            NDMP_TAPE_WR_PROT =  0x0010,
            NDMP_TAPE_ERROR = 0x0020,
            NDMP_TAPE_UNLOAD  =  0x0040 ;
        final public static int  NDMP_TAPE_CDB_TIMEOUT = 15*60;

        final public static int
        NDMP_TAPE_READ_MODE = 0,
            NDMP_TAPE_RDWR_MODE = 1,
            NDMP_TAPE_NDELAY_MODE = Integer.MAX_VALUE;

        // Tape Device Status Constants

        final public static int
        NDMP_TAPE_STATE_NUM_INVALID = 1,
            NDMP_TAPE_STATE_SOFT_ERRORS_INVALID = 2,
            NDMP_TAPE_STATE_BLOCK_SIZE_INVALID  = 4,
            NDMP_TAPE_STATE_BLOCKNO_INVALID = 8,
            NDMP_TAPE_STATE_TOTAL_SPACE_INVALID = 16,
            NDMP_TAPE_STATE_SPACE_REMAIN_INVALID = 32,
            NDMP_TAPE_STATE_PARTITION_INVALID = 64,

            NDMP_TAPE_STATE_NOREWIND = 0x08,
            NDMP_TAPE_STATE_WR_PROT = 0x10,
            NDMP_TAPE_STATE_ERROR = 0x20,
            NDMP_TAPE_STATE_UNLOAD = 0x40;

        // Tape MTIO Constants

        final public static int
        NDMP_MTIO_FSF = 0,
            NDMP_MTIO_BSF = 1,
            NDMP_MTIO_FSR = 2,
            NDMP_MTIO_BSR = 3,
            NDMP_MTIO_REW = 4,
            NDMP_MTIO_EOF = 5,
            NDMP_MTIO_OFF = 6;

        // Server Identification Constants

        final public static String
        NDMP_VENDOR_NAME = "Network Appliance",
            NDMP_PRODUCT_NAME = "Network Appliance NDMP server",
            NDMP_REVISION_NUMBER = "3.0";

        /**
         * NDMP VERSION CONSTANTS
         */

        final public static String NDMP_VERSION = "NDMP_VERSION";

        // AUTH_TYPES and ADD_TYPES

        final public static int[] NDMP_AUTH_TYPES = {
            NDMP_AUTH_TEXT,
                NDMP_AUTH_MD5,
                };

        final public static int [] NDMP_ADDR_TYPES_V1 = { NDMP_ADDR_LOCAL };

        final public static int [] NDMP_ADDR_TYPES_V2 = { NDMP_ADDR_LOCAL,
                NDMP_ADDR_TCP
                };

        final public static int [] NDMP_ADDR_TYPES_V3 = { NDMP_ADDR_LOCAL,
                NDMP_ADDR_TCP
                };

        /**
         * Ndmp Server Constants 
         */

        final public static int NDMP_PORT_NUMBER  = 10000;
        final public static String NDMP_DEBUG_PATH = "/etc/log/";
        final public static String NDMP_DUMPLETS_PATH  = "/etc/java/ndmpd/";
        final public static int NDMP_TAPE_RECORD_SIZE_MAX  = 1024 * 1024 *  2 ;
        final public static int NDMP_RECORDSIZE_NOT_SET = 0;

        public static final short NDMP_DEFAULT_VERSION = 3;
        public static final short NDMP_MAX_VERSION = 4;
        public static final short NDMP_MIN_VERSION= 3;

        public static final short TP_BSIZE = 1024;

        public static final int MAX_PATH_SIZE = 1024;
        public static final int MAX_NAME_SIZE = 64;

        public static final String DMP_NAME_PREFIX = "ndmpcopy:";
        public static final String EXCLUDE_PATH_SEPARATOR = "\n";

        /** Debug switch.
         * 
         */
        public static final boolean NDMPCOPY_DEBUG = false;
        public static final char NULL_DELIM = '\u0000';

        // Global  Methods

        public static int getHighByte (long val) {
            return (new Long ((val &  0xffffffff00000000L) >> 32).intValue() & 0xffffffff );
        }

        public static int getLowByte (long  val) {
            return (new Long ( val &  0x00000000ffffffffL).intValue() & 0xffffffff );
        }

        public static long toLong(int hi, int  low) {
            return (new Integer(hi).longValue() << 32 & 0xffffffff00000000L )
                | (new Integer(low).longValue() << 32 >>> 32 & 0xffffffffL);
        }

        public static String msgError (int error)  {
            try {
                return ErrStrings[error];
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return ("invalid/unrecognized error");
            }
        }

        public static String msgName (int method, int error) {
            try {
                // Interface numbers start at 1, so the table index is offset by one
                return (ProtocolName +
                        NameDelimiter +
                        InterfaceName[(method >> 8 ) - 1] +
                        NameDelimiter +
                        MsgName[(method >> 8) - 1][method &  0xff]);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return ("invalid/unrecognized message name");
            }
        }

        public static String msgClassName (int method)  {
            try {
                return ("NdmpMessage" + InterfaceName[(method >> 8) -1 ]  +
                        MsgName[(method >> 8) - 1][method & 0xff]);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return ("invalid/unrecognized message classname");
            }
        }

        public static String msgClassName (int method, int msgtype) {
            return (msgClassName(method) + msgClassTypeName(msgtype));
        }

        public static String msgClassTypeName (int msgtype) {
            try {
                return (MsgTypeName[msgtype]);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return "invalid/unrecognized message type";
            }
        }

        public static String msgInterfaceName (int method) {
            try {
                return (InterfaceName[(method >> 8) - 1]);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return "invalid/unrecognized message interface";
            }
        }

    }
