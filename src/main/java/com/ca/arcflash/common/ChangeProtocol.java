/*
 * Switches a locally installed web service from HTTP to HTTPS on Windows. main stops the tray
 * monitor and any running services, reports the current Tomcat connector protocol, creates or
 * refreshes a self-signed keystore entry through keytool, exports certificates for Apache when
 * needed, and runs CMDUtil.exe to rewrite the server config. It then updates the registry URL and
 * the link and feed files, and restarts only what it stopped. Registry values under
 * CommonRegistryKey's root supply the install directory, port and RPS flag, and the port read
 * while building the command line is kept in the port field for the registry URL and the closing
 * message. The isRunning flags set by the stop methods decide what the start methods bring back,
 * so every stop must run before its start. Most failures end in myPrintErrorAndExit, which prints
 * a message chosen by the https field and ends the JVM with status -1.
 */
package com.ca.arcflash.common;

import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.jni.model.JRWLong;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Product-specific choices come from protected getters such as getProductName, getServiceName,
 * getDataStoreServiceName and getConfDir, so a subclass that overrides them changes the stopped
 * services, the /type value in the CMDUtil command and the log configuration folder without
 * touching the steps themselves.
 */
public class ChangeProtocol {

    private static final Logger logger = Logger.getLogger(ChangeProtocol.class);

    /**
     * Reads the install directory once, so sbARCFLASHHomeDir holds a path ending in a backslash
     * before configLog4J, printProtocolFromXML, the keytool runs and changelnkProtocol build file
     * paths from it; a failed read ends the process inside getD2DInstallDir_.
     */
    public ChangeProtocol() {
        sbARCFLASHHomeDir = getD2DInstallDir_();
        logger.debug(String.format("Home folder is: %s", sbARCFLASHHomeDir));
    }

    /**
     * Each flag is set by its stop method only when that method found the component running and
     * stopped it; the matching start method restarts the component only when its flag is true.
     */
    protected boolean isRunningTrayIcon = false;
    protected boolean isRunningWebService = false;
    protected boolean isRunningDataStoreService = false;
    protected boolean isRunningPortSharingService = false;
    /**
     * Registry key whose Port, InternalPort and URL values are read or written below;
     * readIntValueFromReg splits it at the last backslash into a root and a key name.
     */
    protected String D2DWebServiceKey = CommonRegistryKey.getD2DRegistryRoot() + "\\WebService";
    protected String D2DInstallPathKey = CommonRegistryKey.getD2DRegistryRoot() + "\\InstallPath";

    /**
     * The flag is a value directly under the registry root; isRpsServer counts it as set only when
     * it equals 1.
     */
    protected String RpsServerFlagKey = CommonRegistryKey.getD2DRegistryRoot();
    protected String RpsServerFlagVal = "RPSServerFlag";

    /**
     * Relative to sbARCFLASHHomeDir and joined to it without a separator, which works because the
     * home directory always ends in a backslash.
     */
    protected String D2DTomcatConfServerXML = "TOMCAT\\conf\\server.xml";
    protected String sbARCFLASHHomeDir = "";

    public final static String MonitorImagename = "AFD2DMonitor.exe";
    public final static String CMD_EXE_NAME = "CMDUtil.exe";
    /**
     * These relative paths are resolved two ways: java.io.File resolves them against the JVM's
     * working directory, while keytool is started in the home BIN folder and resolves them there,
     * so both name the same files when the tool is run from BIN.
     */
    public static final String KEY_TOOL_PATH = "..\\..\\Common\\JRE\\bin\\keytool.exe";
    private final static String KEY_STORE_PATH = "..\\TOMCAT\\conf\\server.keystore";
    private final static String KEY_STORE_PATH_1 = "..\\..\\Common\\Tomcat\\conf\\server.keystore";
    private final static String KEY_STORE_WITH_IP_PATH = "..\\..\\Common\\Tomcat\\conf\\serverwithip.keystore";
    /**
     * isMonitorRunning makes up to MAX_RETRY_TIMES + 1 checks, sleeping RETRY_INTERVAL
     * milliseconds between them.
     */
    private final static int MAX_RETRY_TIMES = 3;
    private final static String TOMCAT_ALIAS = "tomcat-sv";
    private final static long RETRY_INTERVAL = 1500;
    protected String pdtNameTrayIcon = "Arcserve UDP Agent Tray Monitor";
    protected String pdtNameAgent = "Arcserve UDP Agent";
    protected String pdtNameCM = "Arcserve UDP Console";
    protected String pdtNameGateway = "Arcserve UDP Gateway";

    protected String serviceNameAgent = "CASAD2DWebSvc";
    protected String serviceDisplayNameAgent = "Arcserve UDP Agent Service";

    protected String serviceNameDataStore = "CASDatastoreSvc";
    protected String serviceDisplayNameDataStore = "Arcserve UDP RPS Data Store Service";

    protected String serviceNamePortSharing = "CASARPSWebSvc";
    protected String serviceDisplayNamPortSharing = "Arcserve UDP RPS Port Sharing Service";
    // ERROR MESSAGES
    public final static int QUERY_SERVICE_FAILED = -1;
    /**
     * Codes queryServiceStatus can return besides the SERVICE_* states; stopServiceIfRunning ends
     * the run on either of them.
     */
    public final static int ERROR_SERVICE_DOES_NOT_EXIST = 1060;
    public final static int ERROR_SERVICE_MARKED_FOR_DELETE = 1072;

    // SERVICE STATUS
    public final static int SERVICE_CONTINUE_PENDING = 0x00000005;
    /**
     * stopServiceIfRunning acts only on SERVICE_RUNNING and SERVICE_STOPPED; any pending or paused
     * state falls to its default branch and ends the run.
     */
    public final static int SERVICE_PAUSE_PENDING = 0x00000006;
    public final static int SERVICE_PAUSED = 0x00000007;
    public final static int SERVICE_RUNNING = 0x00000004;
    public final static int SERVICE_START_PENDING = 0x00000002;
    public final static int SERVICE_STOP_PENDING = 0x00000003;
    public final static int SERVICE_STOPPED = 0x00000001;

    /**
     * Shared between executeKeytoolCommand and its output-reading thread; either side may set it
     * to null, which ends the reader's loop.
     */
    Process process;

    /**
     * Compares getProductName with pdtNameAgent ignoring case; in this class getProductName
     * returns that same string, so the result is true unless the getter is overridden.
     */
    protected boolean isForD2D() {
        boolean bRet = false;
        bRet = getProductName().equalsIgnoreCase(pdtNameAgent);
        return bRet;
    }

    /**
     * Reads the registry on every call; any exception is logged and reported as false, so a
     * missing key makes the machine count as a non-RPS server.
     */
    protected boolean isRpsServer() {
        boolean bRet = false;
        try {
            WindowsRegistry registry = new WindowsRegistry();
            int handle = registry.openKey(RpsServerFlagKey);
            String rpsServerFlag = registry.getValue(handle, RpsServerFlagVal);

            registry.closeKey(handle);

            if (rpsServerFlag != null) {
                if (0 == rpsServerFlag.compareToIgnoreCase("1")) {
                    bRet = true;
                }
            }
        }
        catch (Exception e) {
            myPrintln_("Error! Fail to read registry value from " + RpsServerFlagKey + "!");
            logger.error(e.getMessage(), e);
        }
        return bRet;
    }

    public String getD2DWebServiceKey() {
        return D2DWebServiceKey;
    }

    public void setD2DWebServiceKey(String d2dWebServiceKey) {
        this.D2DWebServiceKey = d2dWebServiceKey;
    }

    public String getD2DInstallPathKey() {
        return D2DInstallPathKey;
    }

    public void setD2DInstallPathKey(String d2dInstallPathKey) {
        this.D2DInstallPathKey = d2dInstallPathKey;
    }

    public String getSbARCFLASHHomeDir() {
        return sbARCFLASHHomeDir;
    }

    public void setSbARCFLASHHomeDir(String sbARCFLASHHomeDir) {
        this.sbARCFLASHHomeDir = sbARCFLASHHomeDir;
    }

    /**
     * Splits the key at its last backslash, so A\\B\\WebService becomes root A\\B and key name
     * WebService, then reads the integer value through JNI. A nonzero JNI status turns the result
     * into -1. A key with no backslash, or an empty key or value name, only logs an error and
     * returns the JRWLong's initial value.
     */
    protected long readIntValueFromReg(String key, String value) {
        int iRet = 0;

        JRWLong jrwVal = new JRWLong();

        if (!StringUtil.isEmptyOrNull(key) && !StringUtil.isEmptyOrNull(value)) {

            int idx = key.lastIndexOf('\\');

            if (-1 == idx || idx > key.length() - 1) {
                logger.error("Key name is invalid");
            }
            else {
                String keyName = key.substring(idx + 1);
                String rootKey = key.substring(0, idx);
                logger.debug(String.format("keyName: %s, rootKey: %s, value: %s", keyName, rootKey, value));
                iRet = WSJNI.GetRegIntValue(keyName, value, rootKey, jrwVal);
                if (0 != iRet) {
                    jrwVal.setValue(-1);
                    logger.error(String.format("Failed to get int value, keyName: %s, rootKey: %s, value: %s, return: %d",
                            keyName, rootKey, value, iRet));
                }
            }
        }
        else {
            logger.error(String.format("key:%s, value:%s", key, value));
        }
        return jrwVal.getValue();
    }

    /**
     * Maps command-line switch prefixes to port strings for getCmdLine: /listen: from the Port
     * value and, on an RPS server, /agent: from the string value InternalPort. As a side effect it
     * stores Port in the port field, which modifyRegistryURL_ and printEndingMessage read later. A
     * port of zero or less, or an empty InternalPort, ends the run.
     */
    protected HashMap<String, String> getPortsFromRegistry() {
        HashMap<String, String> ports = new HashMap<String, String>();

        long port = -1;
        port = readIntValueFromReg(D2DWebServiceKey, "Port");
        logger.debug(String.format("readIntValueFromReg returns - port:[%d]", port));

        if (port > 0) {
            this.port = String.format("%d", port);
            ports.put("/listen:", String.format("%d", port));
        }
        else {
            myPrintln_("Failed to read port from registry");
            this.myPrintErrorAndExit();
        }

        if (isRpsServer()) {
            try {
                WindowsRegistry reg = new WindowsRegistry();
                int hKey = reg.openKey4Read(D2DWebServiceKey);
                String internalPort = reg.getValue(hKey, "InternalPort");
                reg.closeKey(hKey);

                if (StringUtil.isEmptyOrNull(internalPort)) {
                    throw new Exception("InternalPort is not valid");
                }
                ports.put("/agent:", internalPort);
            }
            catch (Exception e) {
                myPrintln_("Failed to read internal port from registry");
                this.myPrintErrorAndExit();
            }
        }

        return ports;
    }

    /**
     * Example: an agent that is not an RPS server, with Port 8014 and bEnableSsl true, gives
     * CMDUtil.exe /apache /opt:config /type:agent /listen:8014 /ssl:enable. An RPS server gets
     * /type:rps and an extra /agent: switch, and HashMap iteration order decides which port switch
     * comes first. Registry problems end the run before anything is built.
     */
    protected String getCmdLine(boolean bEnableSsl) {

        StringBuilder cmdStr = new StringBuilder();
        HashMap<String, String> params = getPortsFromRegistry();

        cmdStr.append(CMD_EXE_NAME);
        cmdStr.append(" /apache /opt:config /type:");
        if (isForD2D()) {
            if (isRpsServer()) {
                cmdStr.append("rps");
            }
            else {
                cmdStr.append("agent");
            }
        }
        else if (getProductName().equalsIgnoreCase(pdtNameCM)) {
            cmdStr.append("console");
        }
        else {
            cmdStr.append("gateway");
        }

        Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> entry = itr.next();
            cmdStr.append(" " + entry.getKey() + entry.getValue());
        }
        if (bEnableSsl) {
            cmdStr.append(" /ssl:enable");
        }
        else {
            cmdStr.append(" /ssl:disable");
        }

        return cmdStr.toString();

    }

    /**
     * Acts only when at least one monitor instance is counted: it first asks the monitor to exit,
     * then kills the image if it is still up, and ends the run if it survives both.
     * isRunningTrayIcon is set before the stop attempts, so startTrayIconIfStoppedByMe later
     * brings the monitor back.
     */
    public void stopTrayIconIfRunning() {

        myPrint_("Whether is " + pdtNameTrayIcon + " application running...");
        // Holds the instance count between MsWinSvc.getMonitorNumber calls; it starts at 0 and is
        // read after each call to decide what to do next.
        MonitorNumberListener numberListener = new MonitorNumberListener() {
            int number = 0;

            @Override
            public String getMonitorName() {
                return MonitorImagename;
            }

            @Override
            public int getMonitorNumber() {
                return number;
            }

            @Override
            public void setMonitorNumber(int number) {
                this.number = number;
            }
        };
        try {
            MsWinSvc.getMonitorNumber(numberListener);
        }
        catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
            myPrintln_("\tFailed");
            this.myPrintErrorAndExit();
        }
        myPrintln_("\t" + numberListener.getMonitorNumber());
        if (numberListener.getMonitorNumber() > 0) {
            isRunningTrayIcon = true;
            myPrint_("Stopping " + pdtNameTrayIcon + " application normally...");
            try {
                // A failure here is only logged, because the forced kill below is the fallback.
                MsWinSvc.exitMonitor();
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                myPrintln_("\tFailed to stop " + pdtNameTrayIcon + " normally");
            }
            if (isMonitorRunning(numberListener)) {
                myPrint_("Stopping " + pdtNameTrayIcon + " application forcibly...");
                try {
                    MsWinSvc.killMonitor(MonitorImagename);
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    myPrintln_("\tFailed to kill " + pdtNameTrayIcon);
                    this.myPrintErrorAndExit();
                }
            }
            // Checked again after the kill; a monitor still counted after all retries ends the
            // run.
            if (isMonitorRunning(numberListener)) {
                myPrintln_("\tFailed to stop job monitor.Job monitor is still running");
                this.myPrintErrorAndExit();
            }
            myPrintln_("\tOK");
        }
    }

    /**
     * Returns false as soon as a check counts zero instances. Trace: with retryTime 0, 1 and 2 it
     * checks and then sleeps 1500 ms; with 3 it checks without sleeping; the increment then makes
     * 4 and the loop exits, so there are at most four checks over about 4.5 seconds. An exception
     * ends the loop with true, which the caller treats as still running.
     */
    private boolean isMonitorRunning(MonitorNumberListener numberListener) {
        myPrintln_("\tCheck job monitor status start");
        int retryTime = 0;
        boolean ret = true;
        do {
            try {
                MsWinSvc.getMonitorNumber(numberListener);
                if (numberListener.getMonitorNumber() == 0) {
                    ret = false;
                    break;
                }

                if (retryTime != MAX_RETRY_TIMES) {
                    Thread.sleep(RETRY_INTERVAL);
                }
            }
            catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
                myPrintln_("\tFailed");
                break;
            }
        }
        while (++retryTime <= MAX_RETRY_TIMES);
        myPrintln_("\tCheck job monitor status finish:" + ret);
        return ret;
    }

    /**
     * Returns true only when the service was running and this call stopped it, and false when it
     * was already stopped. A missing service, one marked for deletion, a pending or paused state,
     * a failed query or a failed stop all end the run, so the caller only ever sees a return for
     * those two states.
     */
    private boolean stopServiceIfRunning(String serviceName, String serviceDisplayName) {
        boolean isrunning = false;
        // QUERY_SERVICE_FAILED matches none of the cases, so a query that returns it ends the run
        // through the default branch.
        int status = QUERY_SERVICE_FAILED;
        try {
            status = queryServiceStatus(serviceName);
        }
        catch (Exception e) {
            myPrintln_();
            myPrintln_("Fail to query staus of " + serviceDisplayName + ",as a Exception happened!");
            logger.error(e.getMessage(), e);

            this.myPrintErrorAndExit();
        }

        switch (status) {

            case ERROR_SERVICE_DOES_NOT_EXIST:
                myPrintln_();
                myPrintln_("Service:" + serviceDisplayName + " does not exist!");
                this.myPrintErrorAndExit();
                break;
            case ERROR_SERVICE_MARKED_FOR_DELETE:
                myPrintln_();
                myPrintln_("Service:" + serviceDisplayName + " has been marked for deletion!");
                this.myPrintErrorAndExit();
                break;
            case SERVICE_STOPPED:
                isrunning = false;
                break;
            case SERVICE_RUNNING:
                isrunning = true;
                try {
                    myPrint_("Stopping " + serviceDisplayName + " ...");
                    stopService(serviceName);
                    myPrintln_("\tOK");
                }
                catch (Exception e) {
                    myPrintln_();
                    myPrintln_("\tFailed");
                    logger.error(e.getMessage(), e);
                    this.myPrintErrorAndExit();
                }
                break;

            default:
                myPrintln_();
                myPrintln_("Fail to query status of " + serviceDisplayName + "!");
                this.myPrintErrorAndExit();

        }
        return isrunning;
    }

    public void stopWebServiceIfRunning() {
        // The stored result lets startWebServiceIfStoppedByMe restart the service only when this
        // run stopped it.
        isRunningWebService = stopServiceIfRunning(getServiceName(), this.serviceDisplayNameAgent);
    }

    public void stopDataStoreServiceIfRunning() {
        isRunningDataStoreService = stopServiceIfRunning(getDataStoreServiceName(), this.serviceDisplayNameDataStore);
    }

    public void stopPortSharingServiceIfRunning() {
        isRunningPortSharingService = stopServiceIfRunning(getPortSharingServiceName(),
                this.serviceDisplayNamPortSharing);
    }

    /**
     * These no-argument helpers take the service name from the overridable getters;
     * stopServiceIfRunning uses the overload below that receives the name directly.
     */
    protected void stopService() throws Exception {
        MsWinSvc.stopService(CMD_EXE_NAME, getServiceName());
    }

    protected void stopDataStoreService() throws Exception {
        MsWinSvc.stopService(CMD_EXE_NAME, getDataStoreServiceName());
    }

    protected void stopPortSharingService() throws Exception {
        MsWinSvc.stopService(CMD_EXE_NAME, getPortSharingServiceName());
    }

    protected void stopService(String serviceName) throws Exception {
        MsWinSvc.stopService(CMD_EXE_NAME, serviceName);
    }

    protected int queryServiceStatus(String serviceName) throws Exception {
        return MsWinSvc.queryServiceStatus(CMD_EXE_NAME, serviceName);
    }

    /**
     * The product name drives isForD2D, the /type value chosen in getCmdLine and the final
     * messages; in this class it is the agent name.
     */
    protected String getProductName() {
        return pdtNameAgent;
    }

    protected String getServiceName() {
        return serviceNameAgent;
    }

    protected String getDataStoreServiceName() {
        return serviceNameDataStore;
    }

    protected String getPortSharingServiceName() {
        return serviceNamePortSharing;
    }

    /**
     * Restarts the monitor only when stopTrayIconIfRunning found it running earlier in the run; a
     * failed start ends the run.
     */
    public void startTrayIconIfStoppedByMe() {
        if (isRunningTrayIcon) {
            try {
                myPrint_("Starting " + pdtNameTrayIcon + " ...");
                MsWinSvc.startMonitor(MonitorImagename);
            }
            catch (Exception e) {
                myPrintln_("\tFailed!");
                logger.error(e.getMessage(), e);

                this.myPrintErrorAndExit();
            }
            myPrintln_("\tOK");
        }
    }

    /**
     * Same rule for the web service: only a service stopped by stopWebServiceIfRunning is started
     * again, and a start failure ends the run.
     */
    public void startWebServiceIfStoppedByMe() {
        if (isRunningWebService) {
            try {
                myPrint_("Starting " + serviceDisplayNameAgent + " ...");
                startService();
            }
            catch (Exception e) {
                myPrintln_();
                myPrintln_("\tFailed");
                logger.error(e.getMessage(), e);

                this.myPrintErrorAndExit();
            }
            myPrintln_("\tOK");
        }
    }

    /**
     * main calls this and the port-sharing start only on an RPS server, after stopping both
     * services under the same condition.
     */
    public void startDataStoreServiceIfStoppedByMe() {
        if (isRunningDataStoreService) {
            try {
                myPrint_("Starting " + serviceDisplayNameDataStore + " ...");
                startDataStoreService();
            }
            catch (Exception e) {
                myPrintln_();
                myPrintln_("Failed");
                logger.error(e.getMessage(), e);

                this.myPrintErrorAndExit();
            }
            myPrintln_("\tOK");
        }
    }

    public void startPortSharingServiceIfStoppedByMe() {
        if (isRunningPortSharingService) {
            try {
                myPrint_("Starting " + serviceDisplayNamPortSharing + " ...");
                startPortSharingService();
            }
            catch (Exception e) {
                myPrintln_();
                myPrintln_("Failed");
                logger.error(e.getMessage(), e);

                this.myPrintErrorAndExit();
            }
            myPrintln_("\tOK");
        }
    }

    protected void startService() throws Exception {
        MsWinSvc.startService(CMD_EXE_NAME, getServiceName());
    }

    protected void startDataStoreService() throws Exception {
        MsWinSvc.startService(CMD_EXE_NAME, getDataStoreServiceName());
    }

    protected void startPortSharingService() throws Exception {
        MsWinSvc.startService(CMD_EXE_NAME, getPortSharingServiceName());
    }

    /**
     * Shared with the keytool reader thread, which sets it to -1 when keytool writes any output;
     * executeKeytoolCommand reads it after keytool ends.
     */
    AtomicInteger keyToolResult = new AtomicInteger(0);

    // Get ip list from network interface
    protected List<String> getIpList() {
        // Collects the IPv4 address of every interface the platform reports, including loopback;
        // IPv6 addresses are skipped. A SocketException keeps whatever was gathered so far, which
        // may be nothing.
        List<String> localIPList = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfs = NetworkInterface.getNetworkInterfaces();
            while (interfs.hasMoreElements()) {
                NetworkInterface interf = interfs.nextElement();
                Enumeration<InetAddress> addres = interf.getInetAddresses();
                while (addres.hasMoreElements()) {
                    InetAddress in = addres.nextElement();
                    if (in instanceof Inet4Address) {
                        String ipAddress = in.getHostAddress();
                        myPrintln_("Info! Get ip for Certificate, ip : " + ipAddress);
                        localIPList.add(ipAddress);
                    }
                }
            }
        }
        catch (SocketException e) {
            myPrintln_("Error! Fail to determin ip");
            logger.error(e.getMessage(), e);
        }

        return localIPList;
    }

    /**
     * Appends to the caller's list in this order: localhost, the lower-cased host name, the host
     * name joined to each DNS suffix from JNI, and the canonical host name if it is not already in
     * the list. A failure to get the host name or the suffixes is reported and the remaining steps
     * still run.
     */
    protected void getDnsNameList(List<String> dnsNameList) {
        if (dnsNameList == null) {
            dnsNameList = new ArrayList<String>();
        }
        dnsNameList.add("localhost");
        String hostName = "";
        try {
            hostName = InetAddress.getLocalHost().getHostName().toLowerCase();
            myPrintln_("Info! Get hostname for Certificate, hostname : " + hostName);
            dnsNameList.add(hostName);
        }
        catch (UnknownHostException e) {
            myPrintln_("Error! Fail to determin hostname");
            logger.error(e.getMessage(), e);
        }

        try {
            ArrayList<String> dnsSuffixList = new ArrayList<String>();
            WSJNI.GetAllDnsSuffixes(dnsSuffixList);
            for (int i = 0; i < dnsSuffixList.size(); i++) {
                String suffix = dnsSuffixList.get(i);
                myPrintln_("Info! Get dns for Certificate, dns : " + suffix);
                if (null != suffix && suffix.length() > 0) {
                    dnsNameList.add(hostName + "." + suffix);
                }
            }
        }
        catch (Exception e) {
            myPrintln_("Error! Fail to retrieve DNS suffix list!");
        }

        String fqdn = getFQDNName();
        if (fqdn != null && !fqdn.equalsIgnoreCase("") && (!dnsNameList.contains(fqdn))) {
            dnsNameList.add(fqdn);
        }

        // Each name is passed to the JDK's internal sun.security.x509.DNSName constructor through
        // reflection; a name it rejects, or any reflection failure, removes that entry so it never
        // reaches the keytool -ext value.
        Iterator<String> iDNSName = dnsNameList.iterator();
        while (iDNSName.hasNext()) {
            String dnsName = iDNSName.next();
            try {
                Class.forName("sun.security.x509.DNSName").getConstructor(String.class).newInstance(dnsName);
            }
            catch (Exception e) {
                myPrintln_("Warning! Invalid dns name : " + dnsName);
                iDNSName.remove();
            }
        }
    }

    // Get FQDN
    protected String getFQDNName() {
        // An empty result, returned when the local host cannot be resolved, is skipped by
        // getDnsNameList.
        String fqdn = "";
        try {
            fqdn = InetAddress.getLocalHost().getCanonicalHostName();
            myPrintln_("Info! Get fqdn name for Certificate, fqdnname : " + fqdn);
        }
        catch (UnknownHostException e) {
            myPrintln_("Error! Fail to determin fqdn name");
            logger.error(e.getMessage(), e);
        }
        return fqdn;
    }

    private List<String> getGenKeyPairCommand(String keyStorePath) {
        String hostname = "";
        List<String> dnsNames = new ArrayList<String>();
        getDnsNameList(dnsNames);

        try {
            hostname = InetAddress.getLocalHost().getHostName().toLowerCase();
        }
        catch (UnknownHostException e) {
            myPrintln_("Error! Fail to determin hostname");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }

        List<String> commands = new LinkedList<String>();

        commands.add(KEY_TOOL_PATH);
        commands.add("-genkeypair");
        commands.add("-alias");
        commands.add(TOMCAT_ALIAS);
        commands.add("-dname");
        commands.add("CN=" + hostname);

        StringBuilder sanNames = new StringBuilder();
        Iterator<String> itr = dnsNames.iterator();

        sanNames.append("san=");

        List<String> localIPs = getIpList();
        if (localIPs != null && !localIPs.isEmpty()) {
            for (int i = 0; i < localIPs.size(); i++) {
                if (i == 0) {
                    sanNames.append("ip:" + localIPs.get(i));
                }
                else {
                    sanNames.append(",ip:" + localIPs.get(i));
                }
            }
        }
        else {
            // With no IPv4 address, loopback alone keeps the value well formed, since every dns
            // entry below is appended with a leading comma.
            sanNames.append("ip:127.0.0.1");
        }
        while (itr.hasNext()) {
            sanNames.append(",dns:" + itr.next());
        }

        // Always true, because the builder starts with san=, so the -ext option is always passed.
        if (sanNames.length() > 0) {
            commands.add("-ext");
            commands.add(sanNames.toString());

            logger.debug(sanNames.toString());
        }

        commands.add("-keyalg");
        commands.add("RSA");
        commands.add("-keypass");
        // The same password is used for the key and the store; the SHA1 check, the keystore import
        // and the Apache export all open the keystore with it.
        commands.add(storePass);
        commands.add("-storepass");
        commands.add(storePass);
        commands.add("-keystore");
        commands.add(keyStorePath);
        commands.add("-validity");
        // Validity in days: 18250 / 365 gives 50 years.
        commands.add("18250");

        return commands;
    }

    /**
     * Writes a new key pair, listing the current addresses, into a separate keystore so that
     * importKeyStoreWithIP can move it into the existing keystore.
     */
    private void createKeyStoreWithIP() {
        List<String> commands = getGenKeyPairCommand(KEY_STORE_WITH_IP_PATH);
        myPrint_("Generating self-signed certificate with ip...");
        executeKeytoolCommand(commands);
    }

    /**
     * Copies the tomcat-sv entry from the separate keystore into the main one; -noprompt lets
     * keytool replace the existing entry without asking, and the separate file is deleted
     * afterwards. Does nothing when that file was not created.
     */
    private void importKeyStoreWithIP() {
        File file = new File(KEY_STORE_WITH_IP_PATH);
        if (!file.exists()) {
            return;
        }
        List<String> commands = new LinkedList<String>();
        commands.add(KEY_TOOL_PATH);
        commands.add("-importkeystore");
        commands.add("-srcalias");
        commands.add(TOMCAT_ALIAS);
        commands.add("-destalias");
        commands.add(TOMCAT_ALIAS);
        commands.add("-srckeystore");
        commands.add(KEY_STORE_WITH_IP_PATH);
        commands.add("-destkeystore");
        commands.add(KEY_STORE_PATH_1);
        commands.add("-srcstorepass");
        commands.add(storePass);
        commands.add("-deststorepass");
        commands.add(storePass);
        commands.add("-noprompt");

        myPrint_("importing keystore with ip...");
        executeKeytoolCommand(commands);
        file.delete();
    }

    /**
     * Covers three cases. A keystore at the Common location gets a new key pair with current
     * addresses imported into it. An older keystore under TOMCAT\\conf is moved to the Common
     * location, unless it held a SHA1withDSA entry, which is deleted and replaced by a newly
     * generated key pair. With no keystore anywhere, a new one is generated at the Common
     * location.
     */
    public void generateSelfSignedCertSHA256() {
        File file = new File(KEY_STORE_PATH);
        File keystoreNew = new File(KEY_STORE_PATH_1);
        if (keystoreNew.exists())
        {
            createKeyStoreWithIP();
            importKeyStoreWithIP();
            return;
        }
        if (file.exists()) {
            boolean tocreate = false;

            try {
                tocreate = removeSHA1DASCertIfDetected(TOMCAT_ALIAS);
            }
            catch (KeyStoreException e) {
                myPrintln_("The entry cannot be removed.");
                logger.error(e.getMessage(), e);
                this.myPrintErrorAndExit();
            }
            catch (IOException e) {
                // Reached only when the SHA1withDSA entry was found but the file is read-only; the
                // file on disk is unchanged and no new key pair is generated.
                myPrintln_("A Certificate with SHA-1 was found, but the keystore file can not be written, skip generating the new self-signed certificate.");
                logger.error(e.getMessage(), e);
                return;
            }

            // false means the existing certificate is kept: the old file moves to the Common
            // location, replacing any file there, and keytool is not run.
            if (!tocreate) {
                try {
                    Files.move(file.toPath(), keystoreNew.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e) {
                    myPrintln_("Failed to move the keystore file to new location due to I/O exception.");
                    logger.error(e.getMessage(), e);
                    myPrintErrorAndExit();
                }
                catch (UnsupportedOperationException e) {
                    myPrintln_("Failed to move the keystore file to new location because copy is not supported.");
                    logger.error(e.getMessage(), e);
                    myPrintErrorAndExit();
                }
                catch (SecurityException e) {
                    myPrintln_("Failed to move the keystore file to new location because of security settings.");
                    logger.error(e.getMessage(), e);
                    myPrintErrorAndExit();
                }

                myPrintln_("Certificate already exists, skip generating self-signed certificate.");
                myPrintln_("\tOK");
                return;
            }
            else {
                myPrintln_("The self-signed certificate generated by SHA1 has been removed.");
                myPrintln_("\tOK");
            }
        }

        // Reached when no keystore existed or the SHA1withDSA entry was just removed from the old
        // file; the new key pair goes to the Common path, not to the old file.
        List<String> commands = getGenKeyPairCommand(KEY_STORE_PATH_1);
        myPrint_("Generating self-signed certificate...");
        executeKeytoolCommand(commands);
    }

    /**
     * Starts keytool in the home BIN folder and waits for it to end. A daemon thread reads
     * keytool's standard output; the first bytes it gets are echoed to the console, the result is
     * set to -1 and keytool is destroyed. Any output at all therefore counts as failure and ends
     * the run, and a silent keytool run returns 0.
     */
    private int executeKeytoolCommand(List<String> commands) {
        ProcessBuilder builder = new ProcessBuilder(commands);
        builder.directory(new File(getSbARCFLASHHomeDir() + "BIN"));

        try {
            builder.redirectErrorStream();
            process = builder.start();
            Thread tConsole = new Thread(new Runnable() {

                @Override
                public void run() {
                    // This loop ends once the process is cleared, by this thread after output or
                    // by the caller after the run, or on an IOException or an interrupt.
                    while (null != process) {
                        if (null != process) {
                            BufferedInputStream bis = new BufferedInputStream(process.getInputStream());
                            int available = -1;
                            byte[] buff = new byte[1024];
                            try {
                                // Any data read here counts as a keytool error, whatever the text
                                // says.
                                if ((available = bis.read(buff)) != -1) {
                                    System.out.write(buff, 0, available);
                                    keyToolResult.set(-1);

                                    process.destroy();
                                    process = null;
                                }
                            }
                            catch (IOException e) {
                                break;
                            }

                        }
                        else {
                            try {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            });

            // Daemon, so a reader still blocked on the stream cannot keep the JVM running once
            // main finishes.
            tConsole.setDaemon(true);
            tConsole.start();
            Process running = process;
            if (null != running) {
                running.waitFor();
            }
            // process may already be null here, because the reader thread clears it after killing
            // keytool on output; running keeps this thread from reading the field between its
            // check and its use.
            if (null != running) {
                running.destroy();
            }
            process = null;

            int result = keyToolResult.get();
            // -1 means the reader saw keytool output, either before or during waitFor.
            if (-1 == result) {
                myPrintln_("Error! Fail to run keytool!");
                this.myPrintErrorAndExit();
            }

            myPrintln_("\tOK");
            return result;

        }
        catch (IOException e) {
            myPrintln_("\tError! Fail to start " + commands.toString() + "!");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
        catch (InterruptedException e) {
            myPrintln_("\tError! keytool is interrupted!");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
        return -1;
    }

    /**
     * Loads the old keystore under TOMCAT\\conf and inspects the entry under alias. Returns true
     * when a new key pair is needed: the alias has no certificate, or it held a SHA1withDSA
     * certificate that was deleted and the store rewritten. Other X.509 signature algorithms,
     * including SHA256withRSA, and non-X.509 types return false, so the caller keeps the file.
     * Load errors end the run.
     */
    private boolean removeSHA1DASCertIfDetected(String alias) throws KeyStoreException, IOException {
        boolean tocreate = false;
        KeyStore keystore = null;
        FileInputStream fin = null;
        try {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            fin = new FileInputStream(KEY_STORE_PATH);
            keystore.load(fin, storePass.toCharArray());
        }
        catch (KeyStoreException e) {
            myPrintln_("\tError! Can not get the KeyStore Instance!");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
        catch (NoSuchAlgorithmException e) {
            myPrintln_("\tError! Can not find algorithm to check the integrity of the keystore!");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
        catch (CertificateException e) {
            myPrintln_("\tError! Some of the certificates in keystore can not be loaded!");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
        catch (IOException | NullPointerException e) {
            myPrintln_("\tError! Fail to load the keystore file!");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
        finally {
            if (null != fin) {
                fin.close();
            }
        }
        File file = new File(KEY_STORE_PATH);
        FileOutputStream fout = null;

        // keystore is non-null here only because every load failure above ends the process.
        Certificate cert = keystore.getCertificate(alias);

        if (cert == null) {
            myPrintln_("No Tomcat Server Certificate was found, a new self-signed certificate with SHA256 will be generated.");
            tocreate = true;
        }
        else if (cert.getType().equals("X.509")) {
            X509Certificate certif = (X509Certificate)cert;

            String sigalgname = certif.getSigAlgName();
            myPrintln_("A cert whose SIGALG is " + sigalgname + " is found.");
            switch (sigalgname) {
                case "SHA1withDSA":
                {
                    keystore.deleteEntry(alias);
                    try {
                        fout = new FileOutputStream(KEY_STORE_PATH);
                        keystore.store(fout, storePass.toCharArray());
                        tocreate = true;
                    }
                    catch (NoSuchAlgorithmException e) {
                        myPrintln_("\tError! Can not find the appropriate data integrity algorithm!");
                        logger.error(e.getMessage(), e);
                        this.myPrintErrorAndExit();
                    }
                    catch (CertificateException e) {
                        myPrintln_("\tError! Some of the certificates included in the keystore data could not be stored!");
                        logger.error(e.getMessage(), e);
                        this.myPrintErrorAndExit();
                    }
                    catch (IOException e) {
                        myPrintln_("\tError! Fail to store to the keystore file!");
                        logger.error(e.getMessage(), e);

                        // A read-only file is reported to the caller as an IOException, which
                        // makes it skip generation; any other write error ends the run.
                        if (!file.canWrite()) {
                            throw e;
                        }
                        else {
                            this.myPrintErrorAndExit();
                        }
                    }
                    finally {
                        if (null != fout) {
                            fout.close();
                        }
                    }

                    break;
                }
                case "SHA256withRSA":
                    tocreate = false;
                    break;
                default:
                    tocreate = false;
                    break;
            }

        }
        else {
            String certype = cert.getType();
            myPrintln_("A cert whose type is " + certype + " is found.");
            tocreate = false;
        }
        return tocreate;
    }

    protected String port = "8014";

    protected String redirectPort = "8014";

    /**
     * Runs CMDUtil with /ssl:enable, and a nonzero exit code or an exception ends the run.
     * getCmdLine sets the port field along the way, and modifyRegistryURLToHttps uses that value
     * next.
     */
    public void setTomcatServerXMLToHttps() {
        int iRet = 0;

        String cmd = getCmdLine(true);
        try {
            myPrintln_(cmd);
            iRet = MsWinSvc.execCmd(cmd);
            if (0 != iRet) {
                myPrintln_(String.format("Error! Fail to run commnad - %s!", cmd));
                this.myPrintErrorAndExit();
            }
        }
        catch (Exception e) {
            logger.error(String.format("Failed to execute command: [%s]", cmd));
            this.myPrintErrorAndExit();
        }
    }

    public void setTomcatServerXMLToHttp() {

        // Same command with /ssl:disable; here the exit code from execCmd is not inspected, and
        // only an exception ends the run.
        String cmd = getCmdLine(false);
        try {
            myPrintln_(cmd);
            MsWinSvc.execCmd(cmd);
        }
        catch (Exception e) {
            logger.error(String.format("Failed to execute command: [%s]", cmd));
            this.myPrintErrorAndExit();
        }
    }

    public void modifyRegistryURLToHttps() {
        myPrint_("Modifying " + getProductName() + "'s Registry URL value...");
        modifyRegistryURL_("http", "https");
        myPrintln_("\tOK");
    }

    public void modifyRegistryURLToHttp() {
        myPrint_("Modifying " + getProductName() + "'s Registry URL value...");
        modifyRegistryURL_("https", "http");
        myPrintln_("\tOK");
    }

    /**
     * Returns the Path value under the install-path key, adding a trailing backslash when missing,
     * so C:\\Install\\App becomes C:\\Install\\App\\ and callers can append BIN or Configuration\\
     * directly. A null or empty value, or a registry error, ends the run.
     */
    protected String getD2DInstallDir_() {

        try {
            WindowsRegistry registry = new WindowsRegistry();
            int handle = registry.openKey4Read(getD2DInstallPathKey());

            String installPath = registry.getValue(handle, "Path");

            registry.closeKey(handle);

            if (installPath == null || installPath.isEmpty()) {
                myPrintln_("Error! Fail to read installPath value from " + "registry!");
                this.myPrintErrorAndExit();
            }
            int len = installPath.length();
            if (installPath.charAt(len - 1) != '\\') {
                installPath = installPath + "\\";
            }
            return installPath;
        }
        catch (Exception e) {
            myPrintln_("Error! Fail to read installPath value from " + "registry!");
            logger.error(e.getMessage(), e);

            this.myPrintErrorAndExit();
        }
        return "";
    }

    // http or https
    protected void modifyRegistryURL_(String fromProtocol, String toProtocol) {
        try {
            WindowsRegistry registry = new WindowsRegistry();
            int handle = registry.openKey(getD2DWebServiceKey());
            String host = "localhost";

            String protocol = https ? "https://" : "http://";
            String url = protocol + host + ":" + port;
            registry.setValue(handle, "URL", url);
            registry.closeKey(handle);
        }
        catch (Exception e) {
            myPrintln_("Error! fail to modifying URL value");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
    }

    protected void changeRegistryUrlProtocol(String toProtocol, String webServerKey) {
        try {
            WindowsRegistry registry = new WindowsRegistry();
            int handle = registry.openKey(webServerKey);
            String url = registry.getValue(handle, "URL");

            String oldProtocol = url.substring(0, url.indexOf("://"));

            registry.setValue(handle, "URL", url.replace(oldProtocol, toProtocol));
            registry.closeKey(handle);
        }
        catch (Exception e) {
            myPrintln_("Error! fail to modifying protocol value");
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }
    }

    public static void main(String[] args) {
        java.util.logging.Logger.getLogger("javax.enterprise.resource.webservices.jaxws.server").setLevel(
                Level.SEVERE);
        // The constructor reads the install directory before configLog4J runs, so its debug line
        // goes to whatever logging configuration is active at that point.
        ChangeProtocol c = new ChangeProtocol();
        c.configLog4J();

        try {
            // The native library must be loaded before any WSJNI call, such as readIntValueFromReg
            // or GetAllDnsSuffixes.
            System.loadLibrary("NativeFacade");
        }
        catch (Throwable t) {
            myPrintln_("Failed to load NativeFacade! " + t.getMessage());
            c.myPrintErrorAndExit();
        }

        try {
            CommonUtil.prepareTrustAllSSLEnv();
        }
        catch (Exception e) {
            myPrintln_("Failed to Prepare SSL Env! " + e.getMessage());
            c.myPrintErrorAndExit();
        }

        myPrintln_("Begin to change protocol to HTTPS");
        // Read once, so the stop and restart steps below act on the same set of services.
        boolean bIsRpsServer = c.isRpsServer();

        c.stopTrayIconIfRunning();
        c.stopWebServiceIfRunning();
        if (bIsRpsServer) {
            c.stopDataStoreServiceIfRunning();
            c.stopPortSharingServiceIfRunning();
        }

        // Only reports the current protocol, but it also ends the run when server.xml is missing,
        // unreadable or unwritable, or has no HTTP or AJP connector, before any certificate or
        // config change.
        c.printProtocolFromXML();
        c.changeTOHttps();
        if (bIsRpsServer) {
            // Restart runs in reverse order of the stops: port sharing, data store, web service,
            // then the tray monitor.
            c.startPortSharingServiceIfStoppedByMe();
            c.startDataStoreServiceIfStoppedByMe();
        }
        c.startWebServiceIfStoppedByMe();
        c.startTrayIconIfStoppedByMe();
        myPrintln_("Finish changing protocol to HTTPS");

        c.printEndingMessage();

        System.exit(0);
    }

    /**
     * Prints to standard output rather than the logger; the message key depends on https and
     * receives the port and the product name.
     */
    public void printEndingMessage() {

        String temp = "";

        if (https)
        {
            temp = ChangeProtocolMessages.getResource("endWithSuccessHttps", port, getProductName());
        }
        else {
            temp = ChangeProtocolMessages.getResource("endWithSuccessHttp", port, getProductName());
        }

        System.out.println(temp);
    }

    /**
     * Points log4j2 at Configuration\\log4j2-changeProtocol.xml under the home folder; a failure
     * is printed to standard error and the run continues with the previous configuration.
     */
    public void configLog4J() {

        try {
            String configurtionFolder = sbARCFLASHHomeDir + getConfDir();

            String log4jFile = configurtionFolder + "log4j2-changeProtocol.xml";

            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            File file = new File(log4jFile);
            context.setConfigLocation(file.toURI());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getConfDir() {
        return "Configuration\\";
    }

    /**
     * Reads Connector elements in document order and stops at the first whose protocol starts with
     * HTTP or AJP, ignoring case, reporting HTTPS only if its SSLEnabled is true, ignoring case.
     * DOM getAttribute returns an empty string for a missing attribute, so a Connector without
     * protocol is skipped by the else branch rather than by the null check.
     */
    protected void printProtocolFromXML() {

        boolean bFoundPort = false;
        try {

            String xmlFilePath = sbARCFLASHHomeDir + D2DTomcatConfServerXML;

            // Using File class to check if the file exists or not
            File file = new File(xmlFilePath);
            if (!file.exists() || !file.canRead() || !file.canWrite()) {
                myPrintln_("Error! Tomcat configuration file:" + xmlFilePath
                        + " does not exist, cannot be read or written!");
                this.myPrintErrorAndExit();
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();

            NodeList nodeLst = doc.getElementsByTagName("Connector");
            int count = nodeLst.getLength();
            for (int s = 0; s < count; s++) {
                Node fstNode = nodeLst.item(s);
                if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element fstElmnt = (Element)fstNode;

                    String protocol = fstElmnt.getAttribute("protocol");
                    if (protocol == null) {
                        continue;
                    }

                    // AJP counts too, so when the first matching connector is AJP, the printed
                    // protocol is judged by that connector's SSLEnabled.
                    if (protocol.toUpperCase().startsWith("HTTP")) {
                        bFoundPort = true;
                    }
                    else if (protocol.toUpperCase().startsWith("AJP")) {
                        bFoundPort = true;
                    }
                    else {
                        continue;
                    }

                    String sslEnalbled = fstElmnt.getAttribute("SSLEnabled");

                    if (sslEnalbled == null || !sslEnalbled.equalsIgnoreCase("true")) {
                        myPrintln_("System is running with protocol HTTP");
                    }
                    else {
                        myPrintln_("System is running with protocol HTTPS");
                    }

                    break;
                }
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.myPrintErrorAndExit();
        }

        if (!bFoundPort) {
            myPrintln_("Fail to determine the protocol system is using!");
            this.myPrintErrorAndExit();
        }

    }

    /**
     * Chooses the success and failure messages and the scheme written by modifyRegistryURL_; it
     * stays true in this class.
     */
    protected boolean https = true;

    protected String keyAlg = "RSA";

    /**
     * Password for both the keystore and its key entry; every keytool call, keystore load and
     * export here uses it.
     */
    protected String storePass = "ARCServeD2D";

    public static final String REGISTRY_KEY_GUID = "NodeID";

    /**
     * The certificate steps come first, so the keystore and Apache certificate files exist before
     * CMDUtil switches the config to SSL; the registry URL and link files are updated last.
     */
    public void changeTOHttps() {
        generateSelfSignedCertSHA256();
        generateCertificateForApache();

        setTomcatServerXMLToHttps();
        modifyRegistryURLToHttps();
        changelnkProtocol(true);
    }

    /**
     * The reverse switch; no certificate work is done.
     */
    public void changeTOHttp() {
        setTomcatServerXMLToHttp();
        modifyRegistryURLToHttp();
        changelnkProtocol(false);
    }

    /**
     * Both print helpers log at info level, so what reaches the console depends on the log4j
     * configuration, and myPrint_ still ends the line.
     */
    public static void myPrint_(String msg) {
        myPrintln_(msg);
    }

    public static void myPrintln_(String msg) {
        logger.info(msg);
    }

    /**
     * Produces no output.
     */
    public static void myPrintln_() {
    }

    /**
     * Prints the failure message for the current https setting to standard output and exits with
     * status -1, so callers treat it as not returning.
     */
    public void myPrintErrorAndExit() {

        String temp = "";

        if (https)
        {
            temp = ChangeProtocolMessages.getResource("endWithFailureHttps");
        }
        else {
            temp = ChangeProtocolMessages.getResource("endWithFailureHttp");
        }

        System.out.println(temp);
        System.exit(-1);
    }

    /**
     * Paths are relative to the home folder; changelnkProtocol skips any file that does not exist.
     */
    protected String[] getLnkFileNames() {
        return new String[] { "TOMCAT\\ARCFlash UI.url", "Configuration\\jobfeed.xml",
                "TOMCAT\\webapps\\ROOT\\jobfeed.xml" };
    }

    // some file may also update, such as Configuration/jobfeed.xml
    protected void changelnkProtocol(boolean isToHttps) {

        String[] alls = getLnkFileNames();

        for (int i = 0; i < alls.length; i++) {
            String lnkFileName = alls[i];
            String lnkFile = sbARCFLASHHomeDir + lnkFileName;
            File f = new File(lnkFile);
            if (f.exists()) {
                BufferedReader br = null;
                BufferedWriter bw = null;
                try {
                    FileReader fr = new FileReader(lnkFile);
                    StringBuffer sb = new StringBuffer();
                    br = new BufferedReader(fr);
                    String str = br.readLine();

                    while (str != null) {
                        if (isToHttps) {
                            str = str.replaceAll("http://", "https://");
                        }
                        else {
                            str = str.replaceAll("https://", "http://");
                        }
                        sb.append(str).append(System.getProperty("line.separator"));
                        str = br.readLine();
                    }

                    // The reader is closed before FileWriter truncates the same file for writing.
                    fr.close();
                    bw = new BufferedWriter(new FileWriter(lnkFile));

                    bw.write(sb.toString());
                    bw.flush();
                    bw.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    this.myPrintErrorAndExit();
                }
                finally {
                    try {
                        if (br != null) {
                            br.close();
                        }

                        if (bw != null) {
                            bw.close();
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    // retrieve current machine's UUID from registry
    // if the UUID is not initialized, then generate and store the UUID
    protected String retrieveCurrentUUID() {
        // Opens the registry root, creating it when openKey returns 0, and reuses the stored
        // NodeID; an empty one is replaced by a random UUID and saved, so later calls return the
        // same value once it is stored. If no value can be read or made, the run ends.
        WindowsRegistry registry = new WindowsRegistry();
        String uuid = null;
        try {
            int handle = registry.openKey(CommonRegistryKey.getD2DRegistryRoot());
            if (handle == 0) {
                handle = registry.createKey(CommonRegistryKey.getD2DRegistryRoot());
            }

            uuid = registry.getValue(handle, REGISTRY_KEY_GUID);

            if (StringUtil.isEmptyOrNull(uuid)) {
                uuid = UUID.randomUUID().toString();

                registry.setValue(handle, REGISTRY_KEY_GUID, uuid);
            }

            registry.closeKey(handle);
        }
        catch (Exception e) {
            myPrintln_("Failed to get UUID of D2D: " + e.getMessage());
        }

        if (uuid == null || uuid.isEmpty()) {
            myPrintln_("Failed to get UUID of D2D");
            myPrintErrorAndExit();
        }
        return uuid;
    }

    /**
     * This function is used to generate or re-generate certificate for apache from a particular keystore.
     */
    public void generateCertificateForApache() {

        // If this is not D2D RPS server, no need to create certificate for Apache.
        if (this.isForD2D() && !this.isRpsServer()) {
            return;
        }

        // If this is UDP gateway, no Apache will be launched.
        if (getProductName().equalsIgnoreCase(pdtNameGateway)) {
            return;
        }

        // Relative to the working directory like the keystore constants above; strKeyStore names
        // the same file as KEY_STORE_PATH_1.
        String strKeyStore = "..\\..\\Common\\Tomcat\\conf\\server.keystore";
        String strSingleCert = "..\\..\\Common\\Apache\\conf\\extra\\udp.pem";
        String strCert = "..\\..\\Common\\Apache\\conf\\extra\\udp.crt";
        String strRpsCommlibCert = ".\\RpsComm\\cert\\server.crt";
        String strRpsCommlibKey = ".\\RpsComm\\cert\\server.key";

        // check keystore existence
        File file = new File(strKeyStore);
        // Without a keystore there is nothing to export, so no Apache file is touched.
        if (!file.exists()) {
            return;
        }

        // If UDP.pem alreay exists, we need backup it firstly. Then, delete it directly for safe operation.
        file = new File(strSingleCert);
        if (file.exists()) {
            myPrintln_("Backing up Apache cert file...");
            ExportKeyStore.backupFile(strSingleCert);
            myPrintln_("\tOK");

            file.delete();
        }

        myPrint_("Generating certificate for Apache...");
        ExportKeyStore exportKeyStore = new ExportKeyStore();
        // The combined certificate-and-key file is written first and the certificate alone second;
        // a nonzero result from either ends the run.
        int nResult = exportKeyStore.exportSingleCertWithKey(strKeyStore, storePass, strSingleCert);
        if (nResult != 0) {
            logger.error(String.format("Failed to generate certificate with key for Apache. nResult = %d", nResult));
            myPrintln_("Error! Failed to generate certificate for Apache.");
            this.myPrintErrorAndExit();
        }

        nResult = exportKeyStore.exportCert(strKeyStore, storePass, strCert);
        if (nResult != 0) {
            logger.error(String.format("Failed to generate certificate for Apache. nResult = %d", nResult));
            myPrintln_("Error! Failed to generate certificate for Apache.");
            this.myPrintErrorAndExit();
        }

        // Only an RPS server also gets the separate certificate and key files in the RpsComm
        // folder.
        if (this.isRpsServer()) {
            nResult = exportKeyStore.exportCertAndKey(strKeyStore, storePass, strRpsCommlibCert, strRpsCommlibKey);
            if (nResult != 0) {
                logger.error(String.format("Failed to generate certificate for RPS Comm Lib. nResult = %d", nResult));
                myPrintln_("Error! Failed to generate certificate for RPS communication library.");
                this.myPrintErrorAndExit();
            }
        }

        myPrintln_("\tOK");
    }
}
