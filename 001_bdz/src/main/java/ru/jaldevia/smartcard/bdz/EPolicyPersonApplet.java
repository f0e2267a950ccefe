/*
 * Reads an insurance policy record from a smart card through the native library wrapped by
 * EPolicy. The static initializer makes sure the temp directory holds a copy of that library whose
 * MD5 matches EPolicy.EPOLICY_LIBRARY_DIGEST, extracting it from the jar if not, and points
 * jna.library.path at that directory. init then logs the attached readers. readPolicy opens the
 * library, finds the card, reads the owner and SMO records and returns them in an EPolicyPerson,
 * storing any failure on that object instead of throwing.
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
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.jaldevia.smartcard.bdz.EPolicy.BERStringData;
import ru.jaldevia.smartcard.bdz.EPolicy.EPolicyOwnerInformation;
import ru.jaldevia.smartcard.bdz.EPolicy.EPolicySMOInformation;
import ru.jaldevia.smartcard.bdz.EPolicy.SYSTEMTIME;

public class EPolicyPersonApplet extends Applet {
	
	private static final long serialVersionUID = -5724535632076045713L;
	
	private static final Logger LOG = LoggerFactory.getLogger(EPolicyPerson.class.getName());
	
	static {
		// Runs once when the class loads, before init. A cached copy is kept only when its digest
		// matches; otherwise it is deleted and extracted again. Any exception is only logged, so
		// loading the class does not fail.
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
			// JNA reads jna.library.path when it loads a native library, so the property only
			// affects loads made after this point.
			System.setProperty("jna.library.path", library.getParent());
			LOG.info("library search path: {}", System.getProperty("jna.library.path", ""));
		} catch (Exception e) {
			LOG.error(e.toString());
		}
	}
	
	/**
	 * Called by the applet container; it only logs the reader list, and an EPolicyException from
	 * it is logged rather than rethrown.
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
		// The buffer is sized from the file length cast to int and filled by a single channel
		// read.
		ByteBuffer libraryBuffer = ByteBuffer.allocate((int) librarySize);
		try {
			libraryStream.getChannel().read(libraryBuffer);
		} finally {
			libraryStream.close();
		}
		// flip sets the limit to the bytes read and the position to zero, so update digests
		// exactly the file content.
		libraryBuffer.flip();
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(libraryBuffer);
		libraryBuffer.clear();
		byte[] libraryDigest = md5.digest();
		StringBuffer digestStr = new StringBuffer();
		// b & 0xFF turns a signed byte such as -13 into 243, giving F3 rather than FFFFFFF3; a
		// byte 0x0A adds just A.
		for (byte b: libraryDigest)
			digestStr.append(Integer.toHexString(b & 0xFF).toUpperCase());
		return digestStr.toString();
	}
	
	private static void readLibraryFromJar(File libraryFile) throws IOException {
		LOG.info("read library from resourse");
		// The resource is looked up at the class path root; FileOutputStream creates or truncates
		// the target file.
		InputStream resourceStream = EPolicyPerson.class.getResourceAsStream("/" + EPolicy.EPOLICY_LIBRARY_NAME);
		FileOutputStream fileStream = new FileOutputStream(libraryFile);
		try {
			byte[] libraryBuffer = new byte[1024 * 4];
			// Copies in 4 KB chunks, writing only the readLength bytes of each read, until read
			// returns -1 at end of stream.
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
	 * Opens and closes the library within the call, and every exit, including both throws, calls
	 * closeLib first. A non-zero openLib or getReaderName result becomes an EPolicyException; a
	 * reader count below 1 is only logged.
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
					// The length and the buffer are reset on each pass because the previous call
					// can write to both; a shorter name would otherwise sit on top of stale bytes
					// from a longer one.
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
	 * Never throws an EPolicyException: each failure is logged and stored with setError on the
	 * returned object, whose other fields stay unset. Steps run in a fixed order: openLib,
	 * findPolicyCard, openReader, getOwnerInformation, getCurrentSMOInformation, closeLib. A zero
	 * result from each native call is taken as success.
	 */
	public EPolicyPerson readPolicy() {
		LOG.info("read policy");
		int rc = 0;
		final EPolicyPerson epolicyPerson = new EPolicyPerson();
		
		rc = EPolicy.openLib();
		if (rc == 0) {
			IntByReference strLength = new IntByReference();
			String readerName = "";
			final Memory memory = new Memory(EPolicy.EPOLICY_STRING_SIZE); 
			strLength.setValue(EPolicy.EPOLICY_STRING_SIZE);
			
			if (EPolicy.findPolicyCard(memory, strLength)) {
				
				try {
					// Reads the string that findPolicyCard left in the buffer inside doPrivileged,
					// so it runs with this class's own permissions. If getString throws, the error
					// is logged and the action returns null.
					readerName = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
						
						public String run()  {
					        String rn = null;
							try {
							    rn = memory.getString(0);
							} catch (Exception e) {
					    		LOG.error(e.toString());
							}
							return rn;
						}
						
					});
				} catch (PrivilegedActionException e) {
		    		LOG.error(e.toString());
				}
				
				if (!readerName.isEmpty()) {
					LOG.info("open reader {}", readerName);
					// Passes the found reader buffer and null as the second reader argument.
					rc = EPolicy.openReader(memory, null);
					if (rc != 0) {
	                    // Throwing and at once catching the exception yields its toString as the
	                    // error text; the same pattern recurs below. The library is closed before
	                    // returning.
	                    try {
	                    	throw new EPolicyException(rc);
	                    } catch (EPolicyException e) {
	    					LOG.error(e.toString());
	    					epolicyPerson.setError(rc, e.toString());
	    					EPolicy.closeLib();
	    					return epolicyPerson;
	    		    	}
					}
					EPolicyOwnerInformation ownerInformation = new EPolicyOwnerInformation();
					LOG.info("get owner information");
					rc = EPolicy.getOwnerInformation(ownerInformation);
					if (rc != 0) {
	                    try {
	                    	throw new EPolicyException(rc);
	                    } catch (EPolicyException e) {
	    					LOG.error(e.toString());
	    					epolicyPerson.setError(rc, e.toString());
	    					EPolicy.closeLib();
	    					return epolicyPerson;
	    		    	}
					}
					LOG.info("parse owner information");
					// Text fields come as BER-encoded data decoded by BERStringData, dates as
					// SYSTEMTIME structures converted with toDate; sex is copied as is.
					epolicyPerson.setPolisNum(new BERStringData(ownerInformation.policyNumber).toString());
					epolicyPerson.setSurName(new BERStringData(ownerInformation.identity1).toString());
					epolicyPerson.setFirName(new BERStringData(ownerInformation.identity2).toString());
					epolicyPerson.setSecName(new BERStringData(ownerInformation.identity3).toString());
					epolicyPerson.setSex(ownerInformation.sex);
					epolicyPerson.setBirthDay(new SYSTEMTIME(ownerInformation.birthDate).toDate());
					epolicyPerson.setBirthPlace(new BERStringData(ownerInformation.birthPlace).toString());
					epolicyPerson.setSnils(new BERStringData(ownerInformation.snils).toString());
					epolicyPerson.setPolisSetDT(new SYSTEMTIME(ownerInformation.issueDate).toDate());
					epolicyPerson.setPolisDisDT(new SYSTEMTIME(ownerInformation.expireDate).toDate());
					EPolicySMOInformation smoInformation = new EPolicySMOInformation();
					LOG.info("get smo information");
					rc = EPolicy.getCurrentSMOInformation(smoInformation);
					if (rc != 0) {
	                    try {
	                    	throw new EPolicyException(rc);
	                    } catch (EPolicyException e) {
	    					LOG.error(e.toString());
	    					epolicyPerson.setError(rc, e.toString());
	    					EPolicy.closeLib();
	    					return epolicyPerson;
	    		    	}
					}
					LOG.info("parse smo information");
					epolicyPerson.setSmoOgrn(new BERStringData(smoInformation.ogrn).toString());
					epolicyPerson.setSmoOkato(new BERStringData(smoInformation.okato).toString());
					epolicyPerson.setPolisBegDT(new SYSTEMTIME(smoInformation.insuranceStartDate).toDate());
					epolicyPerson.setPolisEndDT(new SYSTEMTIME(smoInformation.insuranceExpireDate).toDate());
					
					LOG.info("policy successfully read!");
					// The closeLib result goes into rc, but the method returns the filled object
					// either way.
					rc = EPolicy.closeLib();
				} else {	
					// A card found with an empty name string is reported the same as no card, with
					// EPOLICY_ERROR_NO_CARD_FOUND.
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
			try {
				throw new EPolicyException(rc);
			} catch (EPolicyException e) {
				// openLib failed, so its own code is recorded on the result.
				LOG.error(e.toString());
				epolicyPerson.setError(rc, e.toString());
			}
		}
		
		return epolicyPerson;
	}
}
