/*
 * Loads a signed XML license file, checks its signature, product version and expiration date, and
 * exposes the outcome through SBLicense. The constructor calls validationCheck, which parses the
 * file and passes either its single license element or each element of a list, until one passes,
 * to licenseElementOK. That method fills the instance fields, rebuilds the signed text with
 * getDataToVerify and checks it with verifySignature against the embedded public key. All results
 * are stored in fields set during construction, and the getters report whatever the last examined
 * element left there.
 */
package com.melnodor.sb.util.license;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This class provides access to an XML license file and
 * verifies the signature of the license details it contains.
 */
public class SBLicenseFile extends SBLicense {
    public static final String licenseFilename = "streambase-license.xml";

    /**
     * Captures the first two dot-separated numbers and ignores the rest, so "7.1" and "7.1.5" both
     * give major 7, minor 1, while "7" does not match.
     */
    private static final Pattern versionPattern = Pattern.compile("^([0-9]+)\\.([0-9]+).*");
    
    
    /**
     * Decoded into an RSA public key on every verifySignature call; a license signature verifies
     * only against this key.
     */
    static final String pubKeyB64;
    static {
        // Base64 encoded X.509 RSA public key used to verify license signatures
        pubKeyB64 =
        	"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNlluR55vEgU5necE3G2"
        +   "VJHbkXhgssUW+MWySE3dJYv+GZ9twobxWlhKbQyX3a/x5P0nyJFSW4jLQC"
        +   "UIX7dd4ki5mHD3/zD1C2+RgxdJvyZuit+8lncg52d2pHfsZfvFSp5phcIz"
        +   "GeWxoJxYu06f5oJ98BPL1NaBxuaMhXa3W1XQIDAQAB";
    }

    private final File licenseFile;

    /**
     * Both messages start empty rather than null, so hasWarnings is false and getErrorMessage
     * returns an empty string until a check sets them.
     */
    private String errorString = "";
    private String warningString = "";
    private static final String errorStringIntro = "System error message was: ";

    private String productName;
    private String productVersion;
    private String expires;
    private String formattedExpire;
    private String licensee;
    /**
     * Each flag starts in its failing state and licenseElementOK sets it as checks pass;
     * daysRemaining stays -1 when the license never expires or its date can't be parsed.
     */
    private boolean isValid = false;
    private boolean isIntegrityOK = false;
    private boolean isExpired = false;
    private boolean versionOK = false;
    private int daysRemaining = -1;

    private List<String> features = new ArrayList<String>();

    /**
     * Keeps only the major and minor numbers, so versions compare while ignoring anything after
     * them.
     */
    private class VersionID {
        int major;
        int minor;
        VersionID( String version ) throws StreamBaseException {
            Matcher m = versionPattern.matcher(version);
            if ( m.matches() ) {
                major = Integer.parseInt(m.group(1));
                minor = Integer.parseInt(m.group(2));
            } else {
                throw new StreamBaseException("Invalid version: '"+version+"'");
            }
        }
        @Override
        public boolean equals( Object obj ) {
            // Equality needs matching major and minor only: "10.3" and "10.3.2" are equal, "10.3"
            // and "10.4" are not.
            VersionID other = (VersionID)obj;
            return ( major == other.major && minor == other.minor );
        }
        public int getMajor() {
            return major;
        }
        public int getMinor() {
            return minor;
        }
    }
    

    public SBLicenseFile(String wantVersion) throws NoSuchAlgorithmException, StreamBaseException {
        // findLicense returns null when the license-file property is empty, and that null is
        // passed on as the file to load.
        this(findLicense(), wantVersion);
    }

    /**
     * Loads the provided license file, and checks whether it is valid for the requested version.
     * Note that the requested version may be null, in which case the version check is skipped.
     *
     * @param _licenseFile File from which to load license details
     * @param wantVersion The product version for which the license should be valid. Null means don't check the version.
     */
    public SBLicenseFile(File _licenseFile, String wantVersion) throws LicenseFileException {
        this.licenseFile = _licenseFile;
        validationCheck(wantVersion);
    	
    }

    /**
     * Returns the STREAMBASE_LICENSE file, or else null if not set.
     */
    public static File findLicense() throws StreamBaseException {
        String licenseFile = InternalProperties.StreamBase.STREAMBASE_LICENSE_FILE;
        if ( false == Util.isEmpty(licenseFile) ) {
        	if (new File(licenseFile).exists()) {
        		return new File(licenseFile);
        	}
        	throw new StreamBaseException(Msg.format("License file from STREAMBASE_LICENSE ({0}) does not exist", licenseFile));
        }
        return null;
    }

    public static class LicenseFileException extends StreamBaseException {
		private static final long serialVersionUID = 1L;

		public LicenseFileException(String a_message, Throwable a_cause) {
			super(a_message, a_cause);
		}

		public LicenseFileException(Throwable a_cause) {
			super(a_cause);
		}

    }
    
    @Override
    public boolean allowFeature(String feature) {
    	// ALL_FEATURES grants any name, even one the file never lists, except the two expire
    	// options below.
    	if ( features.contains(ALL_FEATURES)) {
    		if ( WARN_EXPIRE.equals(feature) || TERMINATE_EXPIRE.equals(feature) ) {
    			// Keeps an all-features license from taking either expiry action, so once expired
    			// it stays valid with no warning.
    			return false; /* special case handling for xxx_EXPIRE */
    		}
        	return true;
        }
        return features.contains(feature);
    }

    /**
     * Fills this object's fields from the license file. A root element other than the two
     * recognized names leaves isValid false and the error message empty, and throws nothing.
     */
    private void validationCheck(String wantVersion) throws LicenseFileException {
        Document doc;
        try {
            doc = Xml.parseFile(licenseFile);
        } catch (StreamBaseException e) {
            isValid = false;
            errorString = errorStringIntro + e.getMessage();
            throw new LicenseFileException(Msg.format("Could not parse license file {0}: {1}", licenseFile, e.getMessage()), e);
        }
        Element e = doc.getDocumentElement();

        //
        //  The file holds either a single license, or a list of licenses
        //  of which the first acceptable one is used.
        //
        if ( e.getNodeName().equals("streambase-license") ) {
            // In the single-license case the boolean result is ignored; the outcome is carried by
            // the fields that licenseElementOK sets.
            licenseElementOK(e, wantVersion);
        } else if ( e.getNodeName().equals("streambase-licenses") ) {
            boolean ok = false;
            NodeList licenses = e.getChildNodes();
            for ( int i = 0; i < licenses.getLength(); i++ ) {
                Node node = licenses.item(i);
                if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                    Element el = (Element)node;
                    // Each attempt overwrites the shared fields, so after a failed list the
                    // getters report the last element tried. An element that throws ends the scan
                    // at once instead of moving on to the next.
                    ok = licenseElementOK(el, wantVersion);
                    if ( ok ) {
                        versionOK = true;
                        break;
                    }
                }
            }
        }

    }

    /* Checks the given XML element, which represents a single license */
    private boolean licenseElementOK(Element e, String wantVersion) throws LicenseFileException {
        // Checks run in a fixed order and the first failure sets errorString: version mismatch,
        // then bad signature, then expiry. The signature is computed before the version check, but
        // a version mismatch is reported first.
        try {
            productName = Xml.getText(Xml.onlyTag(e, "name"));
            productVersion = Xml.getText(Xml.onlyTag(e, "version"));
            expires = Xml.getText(Xml.onlyTag(e, "expiration"));
            licensee = Xml.getText(Xml.onlyTag(e, "licensee"));
            features = Xml.getAllTextValues(e, "feature");
            String sigStr = Xml.getText(Xml.onlyTag(e, "signature"));
            String data = getDataToVerify();
            byte[] sig = Base64.decode(sigStr);
            isIntegrityOK = verifySignature(sig, data);
            isValid = true;

            if ( wantVersion != null ) {
                Msg.debug("license version {0}, internal version {1}", productVersion, wantVersion);
                // A string on either side that fails the version pattern throws, and the catch
                // below turns that into a LicenseFileException.
                VersionID wantVer = new VersionID(wantVersion);
                VersionID licenseVer = new VersionID(productVersion);
                versionOK = wantVer.equals(licenseVer);
                if ( !versionOK ) {
                    isValid = false;
                    errorString = "Product version: " + wantVersion + " is incompatible with license version " + productVersion;
                    return false;
                }
            }

            if ( ! isIntegrityOK ) {
                isValid = false;
                errorString = "License file contains an invalid license signature.";
                return false;
            }

            // "never" in any letter case skips date parsing, leaving daysRemaining at -1,
            // formattedExpire null and isExpired false.
            if (! expires.equalsIgnoreCase("never")) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                // Parsing with a ParsePosition returns null instead of throwing, and any text
                // after the date is ignored.
                Date licDate = sdf.parse(expires, new ParsePosition(0));
                if (licDate == null) {
                    // An unparsable date returns false here while isValid stays true.
                    return false;
                }

                formattedExpire = DateFormat.getDateInstance(DateFormat.MEDIUM).format(licDate);
                Date now = new Date();
                long one_day = 24L * 3600L * 1000L;
                // Integer division truncates toward zero. A date 10.4 days ahead gives 10. On the
                // expiry day itself, some hours past local midnight, the result is 0, so the
                // license counts as expired only once a full day has passed.
                daysRemaining = (int) ((licDate.getTime() - now.getTime()) / one_day);
                isExpired = daysRemaining < 0;
            }

            if ( isExpired ) {
                // TERMINATE_EXPIRE is checked first, so a license listing both expire options is
                // rejected rather than warned.
                if ( allowFeature(SBLicense.TERMINATE_EXPIRE) ) {
                    isValid = false;
                    errorString = "License expired on " + getExpiration() + ".  Please contact your StreamBase representative.";
                    return false;
                }
                // With neither option listed, an expired license stays valid and sets no warning.
                if ( allowFeature(SBLicense.WARN_EXPIRE) ) {
                    isValid = true;
                    warningString = "License expired on " + getExpiration() + ".  Please contact your StreamBase representative.";
                }
            }
            
        } catch (Throwable t) {
            // Any exception or error from the steps above, such as a non-matching version string,
            // lands here and is rethrown as a LicenseFileException.
            isValid = false;
            errorString = t.getMessage();
            throw new LicenseFileException("Invalid license file", t);
        }


        return isValid;
    }

    /**
     * Returns boolean true if the license is valid.
     * @return true if the license is valid
     */
    @Override
    public boolean isValid() {
        return isValid;
    }

    /**
     * Returns a string representing when this license expires, or null if it has no parsed expiration date.
     * @return the expiration date
     */
    @Override
    public String getExpiration() {
        return formattedExpire;
    }

    /**
     * @return how long until this expires, negative if this license is expired or has no expiration date.
     */
    @Override
    public int getDaysRemaining() {
        return daysRemaining;
    }

    /**
     * Returns a string representation of this license's version.
     * @return the version of the licensed product
     */
    @Override
    public String getVersion() {
        return productVersion;
    }

    /**
     * Returns the licensee of the license file.
     */
    @Override
    public String getLicensee() {
        return licensee;
    }


    /**
     * Builds the text the signature covers, with fields joined by ';' in a fixed order. Example:
     * name P, version 7.1, expiration never, licensee L and features a, b give
     * "P;7.1;never;L;a;b;", while with no features the result is "P;7.1;never;L" with no trailing
     * ';'. Changing the order or separators stops existing signatures from verifying.
     */
    private String getDataToVerify() {
        StringBuilder s = new StringBuilder(128);
        s.append(productName).append(';').append(productVersion).append(';').append(expires).append(';').append(licensee);
        // The size check is needed because the do-while calls next() before testing hasNext().
        if (features.size() > 0) {
            Iterator<String> iter = features.iterator();
            do {
                s.append(';').append(iter.next());
            } while (iter.hasNext());
            s.append(';');
        }
        return s.toString();
    }

    /**
     * Returns true only when sig is a valid SHA1withRSA signature of data under the embedded key.
     * Every checked exception is printed and turned into false, which licenseElementOK reports as
     * an invalid signature.
     */
    private boolean verifySignature(byte[] sig, String data) {
        try {
            Signature ds = Signature.getInstance("SHA1withRSA");
            byte[] pubKeyBytes = Base64.decode(pubKeyB64);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKeyBytes));
            ds.initVerify(key);
            // getBytes() uses the platform default charset, so non-ASCII fields are hashed in that
            // encoding.
            ds.update(data.getBytes());
            return ds.verify(sig);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
        } catch (InvalidKeyException e3) {
            e3.printStackTrace();
        } catch (SignatureException e4) {
            System.out.println("SIG Verify Failed: " + e4.toString());
            e4.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean hasWarnings() {
        return warningString != null && warningString.length() > 0;
    }

    @Override
    public String getErrorMessage() {
        return errorString;
    }

    @Override
    public String getWarningMessage() {
        return warningString;
    }

    /**
     * Utility main() for testing the license functionality.
     *
     * @param args Command line arguments
     */
    public static void main(String[] args) {
        SBLicense k = null;

        if ( args.length < 1 ) {
            System.err.println("Need args");
            return;
        }

        String prod = "StreamBase";
        String lType = null;
        String licensee = null;
        String expDate = null;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-l")) {
                i++;
                licensee = args[i];
            } else if (args[i].equals("-p")) {
                i++;
                prod = args[i];
            } else if (args[i].equals("-e")) {
                lType = "eval";
            } else if (args[i].equals("-x")) {
                i++;
                expDate = args[i];
            }
        }

        try {
            // The first argument is the license file path. A null version skips the version check,
            // and any load failure is printed and leaves k null.
            k = new SBLicenseFile(new File(args[0]), null);
        } catch (Exception e) { e.printStackTrace(); }

        if (k == null) {
            return;
        }

        System.out.println("  >" + (k.isValid() ? "valid" : "not valid"));
        System.out.println("Has feature 'disk query tables'? " + k.allowFeature("disk query tables"));
    }

    public File getFile() {
        return licenseFile;
    }

}
