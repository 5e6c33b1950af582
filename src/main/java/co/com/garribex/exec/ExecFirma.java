/*
 * Command-line entry point that signs one file as XADES-T, PADES or CADES. It reads positional
 * arguments and loads general settings from an XML configuration file, and it checks that every
 * file those settings name exists and can be read. It then configures a Firma in a fixed order
 * (type, LTV, TSA, reason and visible appearance, verification) and finally calls firmar. Any
 * exception is caught and printed with its stack trace. Only a run that reaches the end prints
 * "success", so callers must read standard output, not the exit status.
 */
package co.com.garribex.exec;

import co.com.garribex.main.Firma;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExecFirma {

    /**
     * Accepted values of args[0]. The check runs only after the type-specific arguments have been
     * read.
     */
    private static final String[] types = {"XADES-T", "PADES", "CADES"};
    /**
     * Upper-cased argument values that mean "not given". For args[7] and args[8] they make the TSA
     * certificate and password come from the configuration. For the visible attributes they leave
     * the signature invisible.
     */
    private static final String[] falses = {"", "0", "NULL", "FALSE"};

    public static void main(String[] args) throws Exception {
        try {

            // Index 12 is read for every type, so at least 13 arguments are always needed. A
            // missing one raises ArrayIndexOutOfBoundsException, which the catch below reports.
            String signType = args[0];
            String xmlConfPath = args[1];
            String filePath = args[2];
            String signedPath = args[3];
            String signCertificate = args[4];
            String signPassword = args[5];
            String timeStamp = args[6];
            String ltv = args[12];

            String signReasonOrXmlId = null;
            String signLocation = null;
            String signVisibleAttrs = null;

            // For XADES-T args[9] is the id of the element to sign, and for PADES it is the
            // signature reason. CADES leaves it null.
            if (!signType.equals("CADES")) {
                signReasonOrXmlId = args[9]; // ID PARA CUANDO SEA XADES-T O PROPIEDAD CONTENEDORA;
            }
            if (signType.equals("PADES")) {
                signLocation = args[10];
                signVisibleAttrs = args[11];
            }

            // This runs after the array reads, so an unknown type with too few arguments fails on
            // the index first.
            if (!Arrays.asList(types).contains(signType)) {
                throw new Exception(signType + " debe ser uno de " + Arrays.toString(types));
            }

            File fXmlFile = fileExistAndCanRead(xmlConfPath);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // No se resuelven entidades ni DTD externas del archivo de configuración
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();

            // Only the first <general> element is used. If it is absent, item(0) is null and the
            // first getTagValue call fails.
            Node nNodeGeneral = doc.getElementsByTagName("general").item(0);
            String verifyType = getTagValue("VERIFY_TYPE", (Element) nNodeGeneral);
            String crlPath = getTagValue("CRL_PATH", (Element) nNodeGeneral);
            // Fails before any signing work if the CRL file or the keystore is missing or
            // unreadable.
            fileExistAndCanRead(crlPath);
            String keyStorePath = getTagValue("KEYSTORE_PATH", (Element) nNodeGeneral);
            fileExistAndCanRead(keyStorePath);

            Firma firma = new Firma();
            firma.setSignType(signType);

            // LTV is enabled only by "true" in any letter case. It also forces time stamping
            // below.
            boolean esLtv = ltv.equalsIgnoreCase("TRUE");
            if (esLtv) {
                String pathTsaCertificates = getTagValue("PATH_TSA_CERTIFICATES", (Element) nNodeGeneral);
                firma.setLtvProperties(pathTsaCertificates);
            }

            // XADES-T always gets a time stamp, whatever args[6] says. Example: type CADES with
            // args[6]="false" and args[12]="TRUE" still gives esEstampado true.
            boolean esEstampado = (timeStamp.equalsIgnoreCase("TRUE")) || signType.equals("XADES-T") || esLtv;
            if (esEstampado) {
                // Example: args[7]="null" upper-cases to "NULL", which is in falses, so
                // TSA_CERTIFICATE from the configuration is used. Any other value is taken as the
                // certificate path. Either way the file must be readable, and the hash is fixed to
                // SHA-256.
                String tsaCertificate = Arrays.asList(falses).contains(args[7].toUpperCase()) ? getTagValue("TSA_CERTIFICATE", (Element) nNodeGeneral) : args[7];
                fileExistAndCanRead(tsaCertificate);
                String tsaPassword = Arrays.asList(falses).contains(args[8].toUpperCase()) ? getTagValue("TSA_CERTIFICATE_PASSWORD", (Element) nNodeGeneral) : args[8];
                String tsaUrl = getTagValue("TSA_URL", (Element) nNodeGeneral);
                String tsaPolicy = getTagValue("TSA_POLICY", (Element) nNodeGeneral);
                firma.setTSAProperties(tsaUrl, tsaPolicy, tsaCertificate, tsaPassword, "SHA-256");
            }

            // Read for every signature type, but only passed through to firmar.
            boolean Acro6Layers = getTagValue("ACRO6LAYER", (Element) nNodeGeneral).equalsIgnoreCase("TRUE");

            if (signType.equals("PADES")) {

                firma.setup(signReasonOrXmlId, signLocation);

                if (!Arrays.asList(falses).contains(signVisibleAttrs.toUpperCase())) {

                    // Expected order: page, llx, lly, urx, ury, image path, field name, visible
                    // text, image validation, search string. Example:
                    // "-1,10,10,200,80,img.png,Signature,Firmado,true,null" places the image on
                    // the last page without a text search. Fewer than ten items throws
                    // ArrayIndexOutOfBoundsException.
                    String[] attrs = signVisibleAttrs.split(",");

                    String signPage = attrs[0];
                    int lowerLeftX = Integer.parseInt(attrs[1]);
                    int lowerLeftY = Integer.parseInt(attrs[2]);
                    int upperRightX = Integer.parseInt(attrs[3]);
                    int upperRightY = Integer.parseInt(attrs[4]);

                    // Only the exact lowercase "true" enables image validation.
                    boolean imageValidation = attrs[8].equals("true");
                    String stringToFind = attrs[9];
                    // "null" in any case becomes empty, which Firma treats as "no text search".
                    if (stringToFind.equalsIgnoreCase("null")) {
                        stringToFind = "";
                    }

                    String pdf2SignImagePath = attrs[5];
                    String signFieldName = attrs[6];
                    String TextoEnFirmar = attrs[7];

                    firma.setImageSettings(signFieldName, pdf2SignImagePath, signPage, lowerLeftX,
                            lowerLeftY, upperRightX, upperRightY, TextoEnFirmar, imageValidation,stringToFind);
                }
            }

            // Must precede firmar, which builds its revocation checker from these values.
            firma.setVerify(verifyType, crlPath, keyStorePath);
            // The last argument is used by Firma only as the XML element id. The PDF reason was
            // already stored by setup.
            firma.firmar(filePath, signedPath, signCertificate, signPassword, Acro6Layers, signReasonOrXmlId);

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            // Prints the stack trace and then the message. The return skips the "success" line.
            System.out.println("El o los documentos NO han sido firmados correctamente. ERROR: " + exceptionAsString + System.getProperty("line.separator") + e.getMessage());
            return;
        }
        System.out.println("success");
    }

    /**
     * Returns the value of the first child node of the first sTag element under eElement, or ""
     * when that element has no children. If the tag is absent, item(0) is null and a
     * NullPointerException reaches main's catch.
     */
    private static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        Node nValue = nlList.item(0);

        if (nValue == null) {
            return "";
        }
        return nValue.getNodeValue();
    }

    /**
     * Uses distinct messages for a missing path and an unreadable one, and returns the File so the
     * caller can parse it.
     */
    private static File fileExistAndCanRead(String filePath) throws Exception {
        File fFile = new File(filePath);

        if (!fFile.exists()) {
            throw new Exception("No existe archivo en la ruta " + filePath);
        }
        if (!fFile.canRead()) {
            throw new Exception("No se puede leer archivo en la ruta " + filePath);
        }
        return fFile;
    }
}
