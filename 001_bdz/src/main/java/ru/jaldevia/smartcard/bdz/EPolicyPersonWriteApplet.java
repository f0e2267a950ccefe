/*
 * Writes a new SMO record onto a policy card, using a second HSM card and a certificate chosen
 * from the MY certificate store. The static initializer, readLibraryHash, readLibraryFromJar,
 * showReaders and init work as in the read applet: the native library copy in the temp directory
 * is checked by MD5, extracted again when it differs, and the reader list is logged. WritePolicy
 * finds both cards, selects the certificate and opens both readers. It then calls createNewSMO
 * with the PIN, OGRN, OKATO and insurance dates held in this class's constants, reporting errors
 * through setError on the returned EPolicyPerson.
 */
package ru.jaldevia.smartcard.bdz;

import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.jaldevia.smartcard.bdz.EPolicy.CERT_CONTEXT;
import ru.jaldevia.smartcard.bdz.EPolicy.EPolicySMOInformation;
import ru.jaldevia.smartcard.bdz.EPolicy.SYSTEMTIME;

public class EPolicyPersonWriteApplet extends Applet {
	
	private static final long serialVersionUID = -5724535632076045713L;
	
	private static final Logger LOG = LoggerFactory.getLogger(EPolicyPerson.class.getName());
	
	/**
	 * Parses a dd.MM.yyyy string into the day, month and year of a fresh SYSTEMTIME; its other
	 * fields keep what the constructor gave them. Date counts months from 0 and years from 1900,
	 * hence the offsets: 01.12.2012 gives getMonth 11 and getYear 112, stored as wMonth 12 and
	 * wYear 2012. On a parse failure the error is logged and the structure is returned without
	 * these three fields set. SimpleDateFormat is lenient by default, so 32.01.2012 rolls over to
	 * 1 February.
	 */
	private static SYSTEMTIME SetDate(String sDate)
	{
		SYSTEMTIME st = new SYSTEMTIME(null);
		
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");  
		Date dt = null;
		try {
			dt = format.parse(sDate);
			st.wDay=(short)dt.getDate();
			st.wMonth=(short)(dt.getMonth()+1);
			st.wYear=(short)(dt.getYear()+1900);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("Error convert Date {}");
		}		
		
		return st;
	}	
	
	/**
	 * Copied into a native buffer in WritePolicy and passed to createNewSMO as the HSM card PIN.
	 */
	public static final String cardPin = "11111111";
	
	/**
	 * Insurance period in dd.MM.yyyy form, converted by SetDate before createNewSMO.
	 */
	public static final String insurance_start_date = "01.12.2012";
	public static final String insurance_expire_date = "01.12.2013";
	
	/**
	 * Passed unchanged as Java strings to createNewSMO.
	 */
	public static final String ogrn = "123321789-00997766";
	public static final String okato = "12345-00998877";
	
	static {
		// The temp-directory copy is kept only if its MD5 matches EPOLICY_LIBRARY_DIGEST;
		// otherwise it is extracted from the jar. jna.library.path is then set to that directory.
		// Any exception is only logged, so loading the class does not fail.
		try {
			LOG.info("setup library");
			File library = new File(System.getProperty("java.io.tmpdir"), EPolicy.EPOLICY_LIBRARY_NAME);
			if (library.exists()) {
				LOG.info("library already exists");
				if (!EPolicy.EPOLICY_LIBRARY_DIGEST.equals(readLibraryHash(library))) {
					LOG.info("wrong library, extract from resource");
					library.delete();
					readLibraryFromJar(library);
				}
			} else {
				LOG.info("library not exists");
				readLibraryFromJar(library);
			}
			System.setProperty("jna.library.path", library.getParent());
			LOG.info("library search path: {}", System.getProperty("jna.library.path", ""));
		} catch (Exception e) {
			LOG.error(e.toString());
		}
	}
	
	/**
	 * Only logs the attached readers; an EPolicyException is logged and not rethrown.
	 */
	public void init() {
        try {
            showReaders();
        } catch (EPolicyException e) {
    		LOG.error(e.toString());
		}
	}
	
	// MD5 of the file as upper-case hex, each byte without zero padding
	private static String readLibraryHash(File libraryFile) throws IOException, NoSuchAlgorithmException {
		LOG.info("get library hash");
		long librarySize = libraryFile.length();
		FileInputStream libraryStream = new FileInputStream(libraryFile);
		// Whole file read into one buffer sized by its length; flip below limits the digest to the
		// bytes actually read.
		ByteBuffer libraryBuffer = ByteBuffer.allocate((int) librarySize);
		try {
			libraryStream.getChannel().read(libraryBuffer);
		} finally {
			libraryStream.close();
		}
		libraryBuffer.flip();
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(libraryBuffer);
		libraryBuffer.clear();
		byte[] libraryDigest = md5.digest();
		StringBuffer digestStr = new StringBuffer();
		// Masking with 0xFF keeps negative bytes from sign-extending into eight hex digits.
		for (byte b: libraryDigest)
			digestStr.append(Integer.toHexString(b & 0xFF).toUpperCase());
		return digestStr.toString();
	}
	
	private static void readLibraryFromJar(File libraryFile) throws IOException {
		LOG.info("read library from resourse");
		InputStream resourceStream = EPolicyPerson.class.getResourceAsStream("/" + EPolicy.EPOLICY_LIBRARY_NAME);
		FileOutputStream fileStream = new FileOutputStream(libraryFile);
		try {
			byte[] libraryBuffer = new byte[1024 * 4];
			// Copies the jar resource to the file in 4 KB chunks until read returns -1.
			int readLength = resourceStream.read(libraryBuffer);
			while (readLength != -1) {
				fileStream.write(libraryBuffer, 0, readLength);
				readLength = resourceStream.read(libraryBuffer);
			}
		} finally {
			resourceStream.close();
			fileStream.close();
		}
		LOG.info("library successfully read");
	}
	
	/**
	 * Every exit calls closeLib first; a non-zero openLib or getReaderName result is thrown as an
	 * EPolicyException, while a count below 1 is only logged.
	 */
	private void showReaders() throws EPolicyException {
		LOG.info("get reader list");
		int rc;
		rc = EPolicy.openLib();
		if (rc == 0) {
			rc = EPolicy.getReaderCount();
			IntByReference strLength = new IntByReference();
			Memory memory = new Memory(EPolicy.EPOLICY_STRING_SIZE);
			if (rc < 1)
				LOG.error("readers not found! {} ", rc);
			else {
				LOG.info("total readers found: {}", rc);
				int readerResult = 0;
				for (int i = 0; i < rc; i++) {
					// Reset per reader, since the previous getReaderName call can change both the
					// length and the buffer contents.
					strLength.setValue(EPolicy.EPOLICY_STRING_SIZE);
					memory.clear();
					readerResult = EPolicy.getReaderName(i, memory, strLength);
					if (readerResult != 0) {
						EPolicy.closeLib();
						throw new EPolicyException(readerResult);
					}
					LOG.info("reader " + i + ": " + memory.getString(0));
				}
			}
			EPolicy.closeLib();
		} else {
			EPolicy.closeLib();
			throw new EPolicyException(rc);
		}
	}	
	
	/**
	 * Steps run in a fixed order: both cards must be found before the certificate is selected, and
	 * openReader with both reader buffers must succeed before createNewSMO. Each failure logs,
	 * stores its code with setError, closes the library and returns. A missing card or an empty
	 * name string gives EPOLICY_ERROR_NO_CARD_FOUND. On success no error is set, and no data
	 * fields of the returned EPolicyPerson are filled.
	 */
	public EPolicyPerson WritePolicy() {
		LOG.info("write policy");
		int rc = 0;
		final EPolicyPerson epolicyPerson = new EPolicyPerson();
		rc = EPolicy.openLib();
		if (rc == 0) {
			IntByReference strLengthPolicy = new IntByReference();
			IntByReference strLengthHSM = new IntByReference();
			String readerNamePolicy = "";
			String readerNameHSM = "";
			Memory memoryPolicy = new Memory(EPolicy.EPOLICY_STRING_SIZE); 
			Memory memoryHSM = new Memory(EPolicy.EPOLICY_STRING_SIZE); 
			CERT_CONTEXT certificate = new CERT_CONTEXT();
            // Both lengths start at the buffer size, the capacity each find call is given.
            strLengthPolicy.setValue(EPolicy.EPOLICY_STRING_SIZE);
            strLengthHSM.setValue(EPolicy.EPOLICY_STRING_SIZE);
            boolean isFindPolicyCard = false;
            boolean isFindHSMCard = false;
			// The policy card is searched first; the HSM search runs only if the policy card is
			// found with a non-empty name.
			if (EPolicy.findPolicyCard(memoryPolicy, strLengthPolicy)) {
            	readerNamePolicy = memoryPolicy.getString(0);
            	if (!readerNamePolicy.isEmpty()){
            		isFindPolicyCard = true;
            		LOG.info("open policy reader {}", readerNamePolicy);
            		if (EPolicy.findHSMCard(memoryHSM, strLengthHSM)) {
                    	readerNameHSM = memoryHSM.getString(0);
                    	if (!readerNameHSM.isEmpty()) {
                    		isFindHSMCard  = true;
                    		LOG.info("open HSM reader {}", readerNameHSM);
							if (isFindHSMCard && isFindPolicyCard) {							
			    				// JNA setString writes the store name as a NUL-terminated string.
			    				// selectCertificateFromStore fills certificate, and the same
			    				// CERT_CONTEXT is later passed to createNewSMO.
			    				Memory szCertStore = new Memory(256);
				    			szCertStore.setString(0, "MY");
								rc = EPolicy.selectCertificateFromStore(certificate, szCertStore);
								if (rc != 0) {
				                    try {
				                    	throw new EPolicyException(rc);
				                    } catch (EPolicyException e) {
				                    	e.printStackTrace();
				                   		LOG.error("certificate loaded false {}");
				    					epolicyPerson.setError(rc, e.toString());
				    					EPolicy.closeLib();
				    					return epolicyPerson;
				    		    	}
								}
								
								System.out.println("certificate loaded OK");
								LOG.info("certificate loaded OK {}");
								// Opens both readers, using the name strings the two find calls
								// left in their buffers.
								rc = EPolicy.openReader(memoryPolicy, memoryHSM);
	
								if (rc != 0) {
			                    try {
		                    	throw new EPolicyException(rc);
		                    } catch (EPolicyException e) {
		                    	e.printStackTrace();
		                   		LOG.error("reader open false {}");
		    					epolicyPerson.setError(rc, e.toString());
		    					EPolicy.closeLib();
		    					return epolicyPerson;
		    		    	}
					}
				    LOG.info("reader open OK {}");
							
				EPolicySMOInformation smo = new EPolicySMOInformation();
				// The PIN goes through a 256-byte native buffer, while OGRN and OKATO are passed
				// as Java strings.
				Memory hsmCardPin = new Memory(256); 
				hsmCardPin.setString(0,cardPin);
		
				// SetDate never throws, so a bad date string does not stop the call here.
				SYSTEMTIME isd=SetDate(insurance_start_date);
				SYSTEMTIME ied=SetDate(insurance_expire_date);		
				rc = EPolicy.createNewSMO(smo, hsmCardPin,ogrn,okato,isd,ied,certificate);		
				if (rc != 0) {
                    try {
                    	throw new EPolicyException(rc);
                    } catch (EPolicyException e) {
                    	e.printStackTrace();
                   		LOG.error("createNewSMO false {}");
    					epolicyPerson.setError(rc, e.toString());
    					EPolicy.closeLib();
    					return epolicyPerson;
    		    	}
				}
                LOG.info("createNewSMO OK {}");
					}
	                	} else {	
	                		// The HSM card was found but its name string is empty.
	                		try {
	                            throw new EPolicyException(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND);
	                        } catch (EPolicyException e) {
	    						LOG.error(e.toString());
	    						epolicyPerson.setError(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND, e.toString());
	    						EPolicy.closeLib();
	    						return epolicyPerson;
	    					}
	                	}
					} else {
						// No HSM card was found.
						try {
				            throw new EPolicyException(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND);
				        } catch (EPolicyException e) {
							LOG.error(e.toString());
							epolicyPerson.setError(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND, e.toString());
							EPolicy.closeLib();
							return epolicyPerson;
						}
					}
            	} else {	
            		// A policy card was found but its name string is empty.
            		try {
			            throw new EPolicyException(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND);
			        } catch (EPolicyException e) {
						LOG.error(e.toString());
						epolicyPerson.setError(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND, e.toString());
						EPolicy.closeLib();
						return epolicyPerson;
					}
            	}
			} else {
				// No policy card was found, so the HSM card is never searched for.
				try {
		            throw new EPolicyException(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND);
		        } catch (EPolicyException e) {
					LOG.error(e.toString());
					epolicyPerson.setError(EPolicy.EPOLICY_ERROR_NO_CARD_FOUND, e.toString());
					EPolicy.closeLib();
					return epolicyPerson;
				}
			}
            // Reached after createNewSMO succeeds; the closeLib result is stored in rc, and the
            // method returns either way.
            rc = EPolicy.closeLib();
        } else {
			// openLib failed: its code is recorded, and closeLib is still called before returning.
			try {
                throw new EPolicyException(rc);
            } catch (EPolicyException e) {
				LOG.error(e.toString());
				epolicyPerson.setError(rc, e.toString());
				EPolicy.closeLib();
			}
		}
		
		return epolicyPerson;
	}
}
