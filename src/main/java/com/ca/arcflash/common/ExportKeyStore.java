/*
 * Exports the server certificate and private key from a Java keystore into separate files by
 * running keytool and openssl at fixed relative paths. Each export method first deletes its
 * outputs and a temporary PKCS12 file. It then has jks_2_pksc12 convert the keystore to PKCS12 and
 * runs extract_from_pkcs12 once for each output it wants, checking every step by both exit code
 * and the existence of the output file. The temporary PKCS12 file is deleted on every path, and
 * the methods return 0 or a negative code for the stage that failed. main uses export to
 * regenerate the certificate and key under RPSComm\cert.
 */
package com.ca.arcflash.common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ExportKeyStore
{
	/**
	 * Appended to the certificate path to name the temporary PKCS12 file, so server.crt gets
	 * server.crt.p12.
	 */
	private final String TEMP_CERT_SUFFIX = ".p12";
	
	/**
	 * Both tool paths are relative to the working directory, so the process must run from the
	 * expected folder; preCheck tests that both exist.
	 */
	public static final String KEYTOOL  = "..\\..\\Common\\JRE\\bin\\keytool.exe";

	public static final String OPENSSL  = "..\\..\\Common\\Apache\\bin\\openssl.exe"; 

	
	private static final Logger logger = Logger.getLogger(ChangeProtocol.class);

	/**
	 * Waits for the command and returns its exit value, or -1 if starting or waiting throws. The
	 * log mask replaces the word after any 'pass ' or 'pass:', so '-srcstorepass xyz' is logged as
	 * '-srcstorepass ******' and 'pass:xyz' as 'pass:******'.
	 */
	protected int executeCommand(String command)
	{
		// passwords on the command line are masked before logging
		logger.debug(String.format("command = %s",
				command == null ? null : command.replaceAll("(pass[ :])\\S+", "$1******")));
		
		int nResult = 0;
		
		try
		{
			Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            
            nResult = process.exitValue();
		}
		catch(Exception e)
		{
			logger.error(e.getMessage() + e.getStackTrace());
			
			nResult = -1;
		}
		
		logger.debug(String.format("nResult = %d", nResult));
		
		return nResult;
	}
	
	/**
	 * Tool success is judged partly by this check, which tests only existence, so an empty output
	 * file still counts.
	 */
	protected boolean isValidFile(String strFile)
	{
		boolean result = false;
		
		File file = new File(strFile);
		
		if (file.exists())
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns true when the file is already absent and false only when a delete attempt fails.
	 */
	public static boolean deleteFile(String strFile)
	{
		boolean result = true;
		
		File file = new File(strFile);
		
		if (file.exists())
		{
			result = file.delete();
		}
		
		return result;
	}
	
	/**
	 * Renames rather than copies, appending '.bak.' and a yyyyMMddHHmmss timestamp; a missing file
	 * is skipped, and a failed rename or an exception is not reported to the caller.
	 */
	public static void backupFile(String filename)
	{
		try {
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String targetName = filename + ".bak." + sdf.format(d);
			File file = new File(filename);
			if (file.exists()) {
				file.renameTo(new File(targetName));
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Each stage has its own code: -1 for the keystore conversion, -2 for the certificate and -3
	 * for the key. For example, if openssl exits 0 for the certificate but leaves no file, the
	 * result is -2 and the key is never extracted.
	 */
	public int export(String keystoreFile, String keyStoreType, String alias, String password, String exportedCertFile, String exportedKeyFile)
	{
		int nResult = 0;
		logger.debug(String.format("export - keystore = %s, keyStoreType = %s, alias = %s, exportedCertFile = %s, exportedKeyFile = %s", keystoreFile,
				keyStoreType,  alias, exportedCertFile, exportedKeyFile));
		String p12Temp = exportedCertFile + TEMP_CERT_SUFFIX;
		// Stale outputs are removed first so that the isValidFile checks below cannot be passed by
		// files left from an earlier run.
		deleteFile(p12Temp);
		deleteFile(exportedCertFile);
		deleteFile(exportedKeyFile);
		
		nResult = jks_2_pksc12(keystoreFile, password, p12Temp);
		
		if(nResult == 0 && isValidFile(p12Temp)){
			nResult = extract_from_pkcs12(p12Temp, password, exportedCertFile, 2);
			if(nResult == 0 && isValidFile(exportedCertFile)){
				nResult = extract_from_pkcs12(p12Temp, password, exportedKeyFile, 3);
				if(nResult != 0 || !isValidFile(exportedKeyFile)){
					logger.error(String.format("Failed to exprot key from PKCS12. key file = %s", exportedKeyFile) );
					nResult = -3;
				}
			}else{
				logger.error(String.format("Failed to export cert from PKCS12. cert file = %s", exportedCertFile) );
				nResult = -2;
			}
		}else{
			logger.error(String.format("Failed to export PKCS12 cert from keystore. keystoreFile = %s", keystoreFile) );
			nResult = -1;
		}
		
		// Reached on success and on every failure branch, so the temporary store never outlives
		// the call.
		deleteFile(p12Temp);
		
		return nResult;
	}
	
	public static boolean preCheck()
	{
		boolean result = true;
		
		File file = new File(KEYTOOL);
		if (!file.exists())
		{
			result = false;
		}
		else
		{
			file = new File(OPENSSL);
			if (!file.exists())
			{
				result = false;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Follows the same stages and return codes as export.
	 */
	public int exportCertAndKey(String keystoreFile, String password, String exportedCertFile, String exportedKeyFile)
	{
		logger.debug(String.format("exportCertAndKey - keystore = %s, exportedCertFile = %s, exportKeyFile=%s", keystoreFile, exportedCertFile,exportedKeyFile));
		
		int nResult = 0;
		
		String p12Temp = exportedCertFile + TEMP_CERT_SUFFIX;
		deleteFile(p12Temp);
		deleteFile(exportedCertFile);
		deleteFile(exportedKeyFile);
		
		nResult = jks_2_pksc12(keystoreFile, password, p12Temp);
		
		if(nResult == 0 && isValidFile(p12Temp)){
			nResult = extract_from_pkcs12(p12Temp, password, exportedCertFile, 2);
			if(nResult == 0 && isValidFile(exportedCertFile)){
				nResult = extract_from_pkcs12(p12Temp, password, exportedKeyFile, 3);
				if(nResult != 0 || !isValidFile(exportedKeyFile)){
					logger.error(String.format("Failed to exprot key from PKCS12. key file = %s", exportedKeyFile) );
					nResult = -3;
				}
			}else{
				logger.error(String.format("Failed to export cert from PKCS12. cert file = %s", exportedCertFile) );
				nResult = -2;
			}
		}else{
			logger.error(String.format("Failed to export PKCS12 cert from keystore. keystoreFile = %s", keystoreFile) );
			nResult = -1;
		}
		
		deleteFile(p12Temp);
		
		return nResult;
	}

	/**
	 * Extracts only the certificate (opt 2); returns -1 if the keystore conversion fails and -2 if
	 * no certificate file exists afterwards.
	 */
	public int exportCert(String keystoreFile, String password, String exportedCertFile)
	{
		logger.debug(String.format("exportCert - keystore = %s, exportedCertFile = %s", keystoreFile, exportedCertFile));
		
		int nResult = 0;
		
		String p12Temp = exportedCertFile + TEMP_CERT_SUFFIX;
		deleteFile(p12Temp);
		deleteFile(exportedCertFile);
		
		nResult = jks_2_pksc12(keystoreFile, password, p12Temp);
		
		if(nResult == 0 && isValidFile(p12Temp)) {
			nResult = extract_from_pkcs12(p12Temp, password, exportedCertFile, 2);
			if(nResult != 0 || !isValidFile(exportedCertFile)){
				logger.error(String.format("Failed to export cert from PKCS12. cert file = %s", exportedCertFile) );
				nResult = -2;
			}
		}else{
			logger.error(String.format("Failed to export PKCS12 cert from keystore. keystoreFile = %s", keystoreFile) );
			nResult = -1;
		}
		
		deleteFile(p12Temp);
		
		return nResult;
	}
	
	/**
	 * Uses opt 1, so the single output file holds both the certificate and the key, with the key
	 * written unencrypted.
	 */
	public int exportSingleCertWithKey(String keystoreFile, String password, String exportedCertFile){
		logger.debug(String.format("exportSingleCertWithKey - keystore = %s, exportedCertFile = %s", keystoreFile, exportedCertFile));
		
		int nResult = 0;
		
		String p12Temp = exportedCertFile + TEMP_CERT_SUFFIX;
		deleteFile(p12Temp);
		deleteFile(exportedCertFile);
		
		nResult = jks_2_pksc12(keystoreFile, password, p12Temp);
		
		
		if(nResult == 0 && isValidFile(p12Temp)){
			nResult = extract_from_pkcs12(p12Temp, password, exportedCertFile, 1);
			if(nResult != 0 || !isValidFile(exportedCertFile)){
				logger.error(String.format("Failed to convert cert from PKCS12 to PEM. cert = %s", exportedCertFile) );
				nResult = -2;
			}
		}else{
			logger.error(String.format("Failed to export cert from keystore. keystoreFile = %s", keystoreFile) );
			nResult = -1;
		}
		
		deleteFile(p12Temp);
		return nResult;
	}	
	
	/**
	 * The alias tomcat-sv is fixed for both source and destination. The one password serves as
	 * source store password, source key password and destination store password. Returns 0 only
	 * when keytool exits 0 and the PKCS12 file exists, and -1 otherwise.
	 */
	protected int jks_2_pksc12(String jksFile, String password, String p12File)
	{
		int iret =0;
		logger.debug(String.format("jks_2_pksc12 - jksFile = %s, p12File = %s", jksFile, p12File));
		
		String keytoolCmd = KEYTOOL + " -importkeystore -deststoretype PKCS12 "
				+ "-srckeystore \"%s\" -srcalias %s -srcstorepass %s "
				+ "-srckeypass %s "
				+ "-destkeystore \"%s\" -deststorepass %s "
				+ "-destalias %s";
		
		deleteFile(p12File);
		
		
		String command = String.format(keytoolCmd,
				jksFile, "tomcat-sv", password, password, p12File, password, "tomcat-sv");
		iret= executeCommand(command);
		
		if(iret != 0 || !isValidFile(p12File)){
			logger.error(String.format ("Failed to conver JSK to PKCS12. jksFile: %s, p12File: %s", jksFile, p12File) );
			iret = -1;
		}		
		return iret;
	}
	
	/**
	 * opt picks the openssl switches: 1 writes the certificate and the key, 2 only the
	 * certificate, 3 only the key; -nodes on 1 and 3 leaves the key unencrypted.
	 */
	protected int extract_from_pkcs12(String p12File, String password,
			String destFile, int opt) {
		
		int iret = 0;
		logger.debug(String.format(
				"extract_from_pkcs12 - p12File = %s, destFile = %s, opt = %d", p12File, destFile, opt));
		
		String opensslCmd = OPENSSL + " pkcs12 -in \"%s\" -passin pass:%s";
		
        switch (opt) {
        case 1:							// contain certificate and key(PEM)
        	opensslCmd += " -nodes -out \"%s\"";
            break;
        case 2:							// certificate only
        	opensslCmd += " -nokeys -out \"%s\"";
            break;
        case 3:							// key only
        	opensslCmd += " -nocerts -nodes -out \"%s\"";
            break;
        default:
        	iret = -2;
        	break;
        }
		
        if(opensslCmd.length() > 0){
        	// The placeholders are filled in order: the input PKCS12 path, the password after
        	// pass:, then the output path.
        	String command = String.format(opensslCmd, p12File, password, destFile);
			iret = executeCommand(command);
			
			if(iret != 0 || !isValidFile(destFile)){
				logger.error(String.format ("Failed to extract info from PKCS12 cert. p12File: %s, destFile: %s", p12File, destFile));
				iret = -1;
			}
        }
		return iret;
	}	
	
	/**
	 * Returns quietly, with exit status 0, if the keystore or the cert directory is missing.
	 * Otherwise it backs up any existing crt and key files, exports a new pair, and exits with
	 * export's result code.
	 */
	public static void main(String[] args) throws Exception
	{
		String strKeyStore = "..\\..\\Common\\TOMCAT\\conf\\server.keystore";

		File file = new File(strKeyStore);

		if (!file.exists()) {
			return;
		}

		file = new File("..\\BIN\\RPSComm\\cert");
		if (!file.isDirectory() || !file.exists()) {
			return;
		}

		String strCert = ".\\RPSComm\\cert\\server.crt";
		String strKey = ".\\RPSComm\\cert\\server.key";

		file = new File(strCert);
		if (file.exists()) {
			System.out.println("Backing up Apache crt file...");
			backupFile(strCert);
			System.out.println("\tOK");
			file.delete();
		}

		file = new File(strKey);
		if (file.exists()) {
			System.out.println("Backing up Apache key file...");
			backupFile(strKey);
			System.out.println("\tOK");
			file.delete();
		}

		System.out.println("Generating certificate for Apache...");
		ExportKeyStore export = new ExportKeyStore();
		int nResult = export.export(strKeyStore, "JKS", "tomcat-sv",
				"<keystore-password>", strCert, strKey);
		if (nResult != 0) {
			System.out.println(String.format(
					"Failed to generate certification for Apache. nResult = %d",
					nResult));
		} else {
			System.out.println("\tOK");
		}

		System.exit(nResult);
	}
}
