package antivirus.scanner;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import app.agentutil.DeviceUtils2;
import crypto.CryptoUtils;
import app.integrity.AgentLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A utility class that provides the Signature related functionalities viz.
 * loading the encrypted signature file in memory and
 * matching individual file SHA-1HASH with the malicious file signatures to detect the type of malware
 *
 */

public final class SignatureScanner {
	/* stores the Signatures in the key/value pair
	 * SHA-1HASH as key and virus id as value
	 */
	public static final HashMap signatures = new HashMap();
	/**
	 * Set only after a non-empty decrypt. scanFile reports every file as clean until then. The
	 * shown code only ever sets it to true.
	 */
	public static boolean signaturesLoaded = false;
	/**
	 * Filled by the most recent scanFile call. virusId is null when there was no match.
	 */
	public String sha1Hash;
	public String virusId;
	
    public SignatureScanner() {
    	
    }
    
    /**
     * Reads data.dat from app-private storage, decrypts it with the custid preference as the key,
     * and puts each sig element's sha1 to id pair into the static table. Entries are never
     * cleared, so repeated calls keep earlier ones, and a duplicate sha1 keeps the last id read.
     */
    public static void loadSignatures(Context context) {
        // read the encrypted signature file
    	String line = "";
        String fileString = "";
    	try (FileInputStream fis = context.openFileInput("data.dat")) {
			// The buffer is sized from available(). If that is 0, read returns 0, the loop ends at
			// once and nothing is appended.
			byte[] buffer = new byte[fis.available()];
			int numRead;
			while ((numRead = fis.read(buffer)) > 0) {
				line = new String(buffer, 0, numRead);
				fileString = fileString + line;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		String customerId = PreferenceManager.getDefaultSharedPreferences(context).getString("custid", "");
		String data = null;
		try {
			data = CryptoUtils.decrypt(fileString, customerId);
		} catch (Exception ex) {
			Log.e("Scanner->DecryptSigs", ex.toString());
            AgentLogger.writeLog(context, "Failed to load antivirus signatures.");
		}

		// A null or empty decrypt result leaves signaturesLoaded unchanged.
		if (data != null && data.length() > 0) {
			NodeList nodeList = DeviceUtils2.parseXml(data).getElementsByTagName("sig");

			for (int i = 0; i < nodeList.getLength(); ++i) {
				Element node = (Element)nodeList.item(i);
				String sha1 = DeviceUtils2.getAttributeValue("sha1", node);
				String id = DeviceUtils2.getAttributeValue("id", node);
				signatures.put(sha1, id);
			}

			SignatureScanner.signaturesLoaded = true;
			Log.i("Shieldware Scanner", "Signature loaded successfully");
		} else {
			Log.w("Shieldware Scanner", "Failed to decrypt signatures");
		}
    }
    
    /**
     * Scan a file in storage for a virus/malware Signature
     * @param filename complete path of file with filename
     * @return true if scanned file has a signature match in the sig table 
     * also sha1Hash will contain the scanned file's SHA1HASH and virusId will contain the matched signature id
     */
    public final boolean scanFile(String filename) {
		if (!signaturesLoaded) {
			Log.w("Shieldware Scanner", "Signature is not loaded");
			return false;
		}

        Log.i("Shieldware Scanner", "Scannig File: " + filename);
		try {
			byte[] sha1SUM = null;
			try (InputStream is = new FileInputStream(filename)) {
		      	byte[] buffer = new byte[1024];
		      		MessageDigest md = MessageDigest.getInstance("SHA-1");
					int numRead;
			      	  
			    // Hashes in 1024-byte chunks. read returns -1 at end of stream, and zero-length
			    // reads are not fed to the digest.
			    do {
			          numRead = is.read(buffer);
			          
			          if (numRead > 0) {
			            md.update(buffer, 0, numRead);
			          }
			        } while (numRead != -1);
			          
			        sha1SUM = md.digest();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// sha1SUM stays null when opening or reading failed, and any exception from here on
			// ends in the outer catch with false. A lookup matches only if toHex yields the same
			// format and letter case as the sha1 attributes in the signature file.
			sha1Hash = DeviceUtils2.toHex(sha1SUM);
			
			virusId = (String) signatures.get(sha1Hash);
			
			if (virusId != null) {
                Log.i("Shieldware Scanner", "Virus Detected: " + filename);
				return true;
			}

			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
