/*
 * Collects signing settings through setters and turns them into the parameter object for the
 * signer selected by type. Callers set the type first, then any of TSA, LTV, reason/location and
 * visible-image settings, then verification paths, and call firmar last. firmar loads the PKCS#12
 * certificate, builds the revocation and TSA objects, and asks getParameters for a PDF, XAdES-T or
 * PKCS7 parameter object. It then hands that object to the signer and saves each successful
 * result. For visible PDF signatures, getParameters chooses the pages and rectangles, and can
 * place the image relative to a word found on each page. The flags visible, estampado and ltv
 * become true only when their setters run.
 */
package co.com.garribex.main;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.pdf.LocTextExtractionStrategy;
import co.com.garribex.sign.pdf.PdfParameters;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.sign.utils.UtilsSign;
import co.com.garribex.sign.xml.XmlParameters;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ImageSettings;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Firma {

    /**
     * Set only by setImageSettings. In the PDF branch it decides whether image settings are built
     * at all.
     */
    private boolean visible = false;
    /**
     * Set by setTSAProperties. firmar builds TSAProperties only when it is true.
     */
    private boolean estampado = false;
    /**
     * Set by setLtvProperties. The PDF branch then calls setLtv.
     */
    private boolean ltv = false;

    private boolean imageValidation = false;

    /**
     * Holds a SignFactory constant, not the command-line value. getParameters compares against
     * those constants, so setSignType must run before firmar.
     */
    private String signType;

    private String pdf2SignImagePath;

    /**
     * Reason and location are applied only to PDF signatures.
     */
    private String signReason;
    private String signLocation;

    //  required for visible signature attributes
    private String signFieldName; // 			eg: Signature
    private String tsaURL;
    private String tsaPolicyOID; 			//   eg: 1.2.3.4
    /**
     * "-1" means the last page, and null, "" or "0" mean every page. Anything else is a list of
     * page numbers joined by "-": "2-5" means pages 2 and 5, not a range.
     */
    private String signPage; //                 eg: 0
    /**
     * Null or empty disables the word search.
     */
    private String stringToFind; //       Stamping Search String
    /**
     * When a word search is used, these four become offsets added to the word's rectangle instead
     * of absolute coordinates.
     */
    private int lowerLeftX; // 			visiblerectangle= llx, lly, urx, ury			eg: 96
    private int lowerLeftY; // 			visiblerectangle= llx, lly, urx, ury			eg: 96
    private int upperRightX; // 			visiblerectangle= llx, lly, urx, ury			eg: 10
    private int upperRightY; // 			visiblerectangle= llx, lly, urx, ury			eg: 10
    private String contentSignature; // 	visibleText=<el texto en la firma visible>
    // end required parameters for visible

    private String certificatePathStamp;
    private String certificateStampPass;
    /**
     * Passed unchanged into TSAProperties.
     */
    private String hashAlgorithm;

    /**
     * Used only when LTV is enabled.
     */
    private String pathTsaCertificates;

    /**
     * Package-private and set only through setVerify.
     */
    String verifyType;
    String crlPath;
    String KeyStorePath;

    public Firma() {
    }

    public void setup(String signReason, String signLocation) {
        this.signReason = signReason;
        this.signLocation = signLocation;
    }

    /**
     * Stores the values without checking them and switches the signature to visible.
     */
    public void setImageSettings(String signFieldName, String pdf2SignImagePath, String signPage, int lowerLeftX, int lowerLeftY, int upperRightX, int upperRightY, String contentSignature, boolean imageValidation, String stringToFind) {

        this.signFieldName = signFieldName;
        this.pdf2SignImagePath = pdf2SignImagePath;
        this.signPage = signPage;
        this.lowerLeftX = lowerLeftX;
        this.lowerLeftY = lowerLeftY;
        this.upperRightX = upperRightX;
        this.upperRightY = upperRightY;
        this.contentSignature = contentSignature;
        this.visible = true;
        this.imageValidation = imageValidation;
        this.stringToFind = stringToFind;
    }

    public void setTSAProperties(String tsaURL, String tsaPolicyOID, String certificatePathStamp, String certificateStampPass, String hashAlgorithm) {
        this.tsaURL = tsaURL;
        this.tsaPolicyOID = tsaPolicyOID;
        this.certificatePathStamp = certificatePathStamp;
        this.certificateStampPass = certificateStampPass;
        this.hashAlgorithm = hashAlgorithm;
        // Without this call firmar passes null TSA properties on.
        this.estampado = true;
    }

    public void setLtvProperties(String pathTsaCertificates) {
        this.pathTsaCertificates = pathTsaCertificates;
        this.ltv = true;
    }

    public void setVerify(String verifyType, String crlPath, String KeyStorePath) {
        this.verifyType = verifyType;
        this.crlPath = crlPath;
        this.KeyStorePath = KeyStorePath;
    }

    public void setSignType(String signType) {
        // Any other value, including "CADES", selects PKCS7.
        if (signType.equals("XADES-T")) {
            this.signType = SignFactory.XMLXadesT;
        } else if (signType.equals("PADES")) {
            this.signType = SignFactory.PDF;
        } else {
            this.signType = SignFactory.PKCS7;
        }
    }

    /**
     * Builds the signing environment, signs, and writes the output. Reason, location and the
     * visible settings must already be set, because getParameters reads them from fields.
     * signXmlIdOrReason is used only by the XAdES branch.
     */
    public void firmar(String filePath, String signedPath, String p12Certificate, String certificatePassword, boolean Acro6Layers, String signXmlIdOrReason) throws Exception {

        // The certificate is loaded once and reused as the CertificateConfiguration in
        // getParameters.
        CertificateFromBytes bytes = new CertificateFromBytes(UtilsSign.getBytesFromFile(p12Certificate), certificatePassword);

        /*Creación de los objetos necesarios para crear un ambiente de firma y proceder a firmar*/
 /*Creación de RevocationVerify para validar revocación del certificado usado*/
        RevocationVerify revocationVerify = new RevocationVerify(verifyType, null, crlPath, null);
        revocationVerify.setKeyStorePath(KeyStorePath);

        /*TSAPropertiesStamp es un objeto que contiene la información para autenticar un cliente ante un TSA*/
        TSAProperties tsaProperties = null;
        // When estampado is false, tsaProperties stays null and every branch must tolerate that.
        if (estampado) {
            TSAAuthentication autenticacion = new TSACertAuthentication(
                    UtilsSign.getBytesFromFile(certificatePathStamp),
                    certificateStampPass
            );

            tsaProperties = new TSAProperties(
                    tsaURL,
                    tsaPolicyOID,
                    hashAlgorithm,
                    autenticacion
            );
        }

        ArrayList<SignatureParameters> lista = getParameters(tsaProperties, filePath, revocationVerify, bytes, signXmlIdOrReason, Acro6Layers);

        /*Se obtiene el firmador de SignFactory con los parametros completos*/
 /*Lograndose crear el ambiente de firma*/
        Sign s = SignFactory.getSigner(signType, lista);

        /*Firma Digital*/
        List<ProcessResponseSign> listaR = s.signData();
        // Each successful result is written to the same signedPath. A time-stamped result also
        // prints the Date and then its epoch seconds (getTime 1234567 ms prints 1234).
        for (ProcessResponseSign pp : listaR) {
            if (pp.isExito()) {
                UtilsSign.saveSignedFile(signedPath, pp.getResultado());
                if (pp.isTimeStamped()) {
                    System.out.println(pp.getTimeStamp());
                    System.out.println(pp.getTimeStamp().getTime() / 1000);
                }
            } else {
                // Only the first message of a failed response is thrown. A failure with no
                // messages is passed over without error.
                Iterator<MessageResponse> iterator = pp.getMessageResponse().iterator();
                if (iterator.hasNext()) {
                    MessageResponse mm = iterator.next();
                    throw new Exception(mm.getCodigo() + " " + mm.getMensaje());
                }
            }

        }

    }

    /**
     * Always returns a list with exactly one parameter object, whose class depends on signType.
     * The visible-PDF part chooses one of three page modes: last page, listed pages or all pages.
     * Each mode either uses the configured rectangle directly or, when stringToFind is set,
     * offsets it from the word found on the page.
     */
    private ArrayList<SignatureParameters> getParameters(TSAProperties tsaProperties, String filePath, RevocationVerify revocationVerify, CertificateConfiguration cert, String tagToSign, boolean Acro6Layers) throws Exception {
        ArrayList<SignatureParameters> lista = new ArrayList<SignatureParameters>();

        /*Creación del objeto para parametrizar la firma*/
        if (signType.equals(SignFactory.PDF)) {

            // Read once and used both for the parameters and for the PdfReader that counts pages
            // and extracts text.
            byte[] pdfBytes = UtilsSign.getBytesFromFile(filePath);
            PdfParameters signParameters = new PdfParameters(
                    pdfBytes,
                    revocationVerify, //validación de certificados
                    cert //certificado, recomendacion PKCS12 con su password, se pasa para no tenerlo que cargar 2 veces                    
            );

            signParameters.setInformation(signReason, signLocation);
            signParameters.setAcro6Layers(Acro6Layers);
            if (visible) {
                //Si se configuró firma visible, se establecen sus propiedades                    
                List<ImageSettings> imageSettingList = new LinkedList<ImageSettings>();
                PdfReader reader = new PdfReader(pdfBytes);

                // Exactly one of these is set per mode: noPaginaFinal for "-1", variasPaginas for
                // a page list, paginas for all pages. The search section picks its mode from which
                // one is non-null.
                Integer noPaginaFinal = null;
                String variasPaginas = null;
                int noPaginas = reader.getNumberOfPages();
                int[] paginas = null;

                // Copies of the configured rectangle. The search code below overwrites the locals
                // of the same names, so each page's rectangle is computed as found position plus
                // these original offsets, and a later firmar call still starts from them.
                int ciix = lowerLeftX;
                int ciiy = lowerLeftY;
                int csdx = upperRightX;
                int csdy = upperRightY;
                int lowerLeftX = ciix, lowerLeftY = ciiy, upperRightX = csdx, upperRightY = csdy;
                //Si se indicó "-1", se firma la última página
                if ("-1".equals(signPage)) {
                    // PdfReader pages are 1-based, so the page count is the last page number.
                    noPaginaFinal = noPaginas;

                    // Without a search, one entry places the configured rectangle on the last
                    // page.
                    if (stringToFind == null || stringToFind.equals("")) {
                        imageSettingList.add(new ImageSettings(
                                signFieldName,
                                UtilsSign.getBytesFromFile(pdf2SignImagePath),
                                new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
                                noPaginaFinal,
                                imageValidation,
                                contentSignature,
                                PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION
                        ));
                    }
                } //Si se indicaron una o varias páginas separadas por "-"
                else if (!(signPage == null || signPage.equals("0") || signPage.equals(""))) {
                    variasPaginas = signPage;

                    if (stringToFind == null || stringToFind.equals("")) {

                        // Example with a 4-page PDF: "2-3" gives [2,3] and one entry covering both
                        // pages with the same rectangle and field name, while "2-5" throws because
                        // 5 > 4.
                        String[] cadena = variasPaginas.split("-");
                        int[] pag = new int[cadena.length];

                        for (int j = 0; j < pag.length; j++) {
                            pag[j] = Integer.parseInt(cadena[j]);

                            if (pag[j] > noPaginas) {
                                throw new Exception("Problemas al configurar la firma visible, la pagina(s) ingresada(s) supera el numero total de págimas del PDF. Firmante: ");
                            }
                        }

                        imageSettingList.add(new ImageSettings(
                                signFieldName,
                                UtilsSign.getBytesFromFile(pdf2SignImagePath),
                                new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
                                pag,
                                imageValidation,
                                contentSignature,
                                PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION
                        ));
                    }
                } //Si no se indicó página ("0" o vacío), se firman todas
                else {
                    // Example: 3 pages gives {1,2,3}.
                    paginas = new int[noPaginas];

                    for (int j = 0; j < noPaginas; j++) {
                        paginas[j] = j + 1;
                    }

                    if (stringToFind == null || stringToFind.equals("")) {
                        imageSettingList.add(new ImageSettings(
                                signFieldName,
                                UtilsSign.getBytesFromFile(pdf2SignImagePath),
                                new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
                                paginas,
                                imageValidation,
                                contentSignature,
                                PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION
                        ));
                    }

                }
                //**********Inicia sección de busqueda de palabra*********
                if (!(stringToFind == null || stringToFind.equals(""))) {

                    // paginas is null only in the last-page and page-list modes.
                    if (paginas == null && signPage != null && !signPage.equals("") && !signPage.equals("0")) {
                        if (noPaginaFinal != null) {
                            LocTextExtractionStrategy location = new LocTextExtractionStrategy();
                            // These spacing and scaling values are set on the strategy before it
                            // receives the page text.
                            location.setUndercontentCharacterSpacing(0.2f);
                            location.setUndercontentHorizontalScaling(0.2f);
                            // The returned text is discarded; the call is made so that location
                            // records where the text sits.
                            PdfTextExtractor.getTextFromPage(reader, noPaginaFinal, location);

                            // Only the first match on the page is used.
                            List<Rectangle> positions = location.GetTextLocations(stringToFind);
                            if (positions.isEmpty()) {
                                throw new Exception("Problemas al configurar la firma visible, la palabra a buscar en el PDF no se encontro.");
                            }

                            // Example: configured 10,10,200,80 with the word at left 100, bottom
                            // 500, right 150, top 512 gives the rectangle 110,510,350,592. The
                            // locals still hold the configured values here, so += equals adding
                            // ciix and the others.
                            lowerLeftX += (int) positions.get(0).getLeft();
                            lowerLeftY += (int) positions.get(0).getBottom();
                            upperRightX += (int) positions.get(0).getRight();
                            upperRightY += (int) positions.get(0).getTop();

                            imageSettingList.add(new ImageSettings(
                                    signFieldName,
                                    UtilsSign.getBytesFromFile(pdf2SignImagePath),
                                    new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
                                    noPaginaFinal,
                                    imageValidation,
                                    contentSignature,
                                    PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION
                            ));
                        } else if (variasPaginas != null) {
                            String[] cadena = variasPaginas.split("-");
                            Integer[] pag = new Integer[cadena.length];

                            for (int j = 0; j < pag.length; j++) {
                                pag[j] = Integer.parseInt(cadena[j]);

                                if (pag[j] > noPaginas) {
                                    throw new Exception("Problemas al configurar la firma visible, la pagina(s) ingresada(s) supera el numero total de págimas del PDF.");
                                }

                                // A fresh strategy per page keeps locations from one page out of
                                // the next search.
                                LocTextExtractionStrategy location = new LocTextExtractionStrategy();
                                location.setUndercontentCharacterSpacing(0.2f);
                                location.setUndercontentHorizontalScaling(0.2f);
                                PdfTextExtractor.getTextFromPage(reader, pag[j], location);

                                List<Rectangle> positions = location.GetTextLocations(stringToFind);
                                if (!positions.isEmpty()) {
                                    // Recomputed from the saved originals on every page, so
                                    // offsets do not build up from page to page.
                                    lowerLeftX = (int) positions.get(0).getLeft() + ciix;
                                    lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
                                    upperRightX = (int) positions.get(0).getRight() + csdx;
                                    upperRightY = (int) positions.get(0).getTop() + csdy;

                                } else {
                                    // Any listed page that lacks the word aborts the whole
                                    // signing.
                                    throw new Exception("Problemas al configurar la firma visible, la palabra a buscar en el PDF no se encontro");
                                }

                                // The field name gets the page number appended (e.g.
                                // "Signature3"), so each page has its own field.
                                imageSettingList.add(new ImageSettings(
                                        signFieldName + pag[j],
                                        UtilsSign.getBytesFromFile(pdf2SignImagePath),
                                        new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
                                        pag[j],
                                        imageValidation,
                                        contentSignature,
                                        PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION
                                ));
                            }
                        }
                    } else {
                        // In all-pages mode, pages without the word are skipped. An error is
                        // raised only if no page contains it.
                        boolean stringFound = false;
                        for (int j = 0; j < noPaginas; j++) {
                            // Refills the same value set when paginas was created.
                            paginas[j] = j + 1;
                            LocTextExtractionStrategy location = new LocTextExtractionStrategy();
                            location.setUndercontentCharacterSpacing(0.2f);
                            location.setUndercontentHorizontalScaling(0.2f);
                            PdfTextExtractor.getTextFromPage(reader, paginas[j], location);

                            List<Rectangle> positions = location.GetTextLocations(stringToFind);

                            if (!positions.isEmpty()) {
                                lowerLeftX = (int) positions.get(0).getLeft() + ciix;
                                lowerLeftY = (int) positions.get(0).getBottom() + ciiy;
                                upperRightX = (int) positions.get(0).getRight() + csdx;
                                upperRightY = (int) positions.get(0).getTop() + csdy;

                                imageSettingList.add(new ImageSettings(
                                        signFieldName + paginas[j],
                                        UtilsSign.getBytesFromFile(pdf2SignImagePath),
                                        new Rectangle(lowerLeftX, lowerLeftY, upperRightX, upperRightY),
                                        paginas[j],
                                        imageValidation,
                                        contentSignature,
                                        PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION
                                ));
                                stringFound = true;
                            }
                        }
                        if (!stringFound) {
                            throw new Exception("Problemas al configurar la firma visible, la palabra a buscar en el PDF no se encontro.");
                        }
                    }
                }

                // A visible signature must end with at least one image setting.
                if (imageSettingList.size() == 0) {
                    throw new Exception("Problemas al configurar la firma visible, por favor revise parametros ingresados");
                }

                //Campo de firma que se vinculará
                //Se pasa la lista de las imagenes con los demás parametros
                signParameters.setImageSettings(imageSettingList);

            }

            if (tsaProperties != null) {
                signParameters.setTimeStampSettings(tsaProperties);
            }

            if (ltv) {
                // Receives tsaProperties as built by firmar, which is null unless setTSAProperties
                // was called.
                signParameters.setLtv(pathTsaCertificates, tsaProperties, revocationVerify);
            }
            lista.add(signParameters);

        } else if (signType.equals(SignFactory.XMLXadesT)) {
            // tagToSign identifies the XML element to sign.
            XmlParameters xmlParameters = new XmlParameters(UtilsSign.getBytesFromFile(filePath), revocationVerify, // validación de certificados
                    cert, tagToSign
            );
            // Called whether or not a TSA was configured, so it may receive null.
            xmlParameters.setTimeStampSettings(tsaProperties);
            lista.add(xmlParameters);

        } else {
            //Para firma PKCS7 se pasa el arreglo de bytes referente al documento, la clase que contendrá la firma, una variable boolean indicando si yse va a añadir el contenido en el pkcs7
            //Un objeto validación de certificados, la clase certificado y boolean indicando si es SignFile, para determinar si se embebirá el documento
            PKCS7Parameters signParameters = new PKCS7Parameters(
                    UtilsSign.getBytesFromFile(filePath),
                    revocationVerify,
                    cert,
                    true
            );
            // Only the bare file name is passed, without directories.
            signParameters.setFileNameAndExtension(new File(filePath).getName());

            if (tsaProperties != null) {
                signParameters.setTimeStampSettings(tsaProperties);
            }
            lista.add(signParameters);

        }
        return lista;
    }
}
