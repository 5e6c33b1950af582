/*
 * Runs ExecFirma.main end to end for CAdES, PAdES and XAdES-T, captures what it prints, and checks
 * either a "success" result with an output file that verifies under Bouncy Castle, iText or the
 * JDK XML signature API, or an error line with no output file. All tests share a static temp
 * directory, a generated three-page PDF, a PNG and a loopback time-stamping server started before
 * all tests and stopped after them. A copied configuration points at that server's port. Each
 * output file is the input path plus ".out", so PAdES tests on the shared PDF overwrite one
 * another's results.
 */
package co.com.garribex.exec;

import static org.junit.jupiter.api.Assertions.*;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import co.com.garribex.main.Firma;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import tsa.TsaStandIn;

class ExecFirmaTest {

    /**
     * Relative to the working directory; keystore names, the CRL and the trust store are appended
     * to it.
     */
    static final String PKI = "stubs/pki/";
    /**
     * assertError only checks that the first printed line starts with this prefix, so the reason
     * text after it is never compared.
     */
    static final String ERROR = "El o los documentos NO han sido firmados correctamente. ERROR: ";
    /**
     * The same font draws the text and supplies the metrics for the expected rectangles in
     * padesVisibleJuntoAlTextoBuscado, so both sides agree.
     */
    static BaseFont fuente;
    /**
     * Static, so JUnit makes one directory for the whole class and files written by one test stay
     * visible to later tests.
     */
    @TempDir
    static Path dir;
    static HttpsServer tsa;
    static String conf, pdf, png;

    @BeforeAll
    static void preparar() throws Exception {
        // Registration is JVM-wide, so ExecFirma, which runs in this same JVM, sees the provider
        // too.
        Security.addProvider(new BouncyCastleProvider());
        fuente = BaseFont.createFont();
        // Port 0 lets the OS pick a free port, which is read back for the URL on the next line.
        tsa = TsaStandIn.start(0, PKI);
        conf = configuracion("https://localhost:" + tsa.getAddress().getPort() + "/");
        // Three pages, "Firma aqui" drawn at x 100 and y 500 - 50 * page.
        pdf = dir.resolve("doc.pdf").toString();
        Document documento = new Document();
        PdfWriter writer = PdfWriter.getInstance(documento, new FileOutputStream(pdf));
        documento.open();
        for (int pagina = 1; pagina <= 3; pagina++) {
            PdfContentByte texto = writer.getDirectContent();
            texto.beginText();
            texto.setFontAndSize(fuente, 12);
            texto.showTextAligned(PdfContentByte.ALIGN_LEFT, "Firma aqui", 100, 500 - 50 * pagina, 0);
            texto.endText();
            // The page opened after the third is left empty, and the tests expect exactly three
            // pages.
            documento.newPage();
        }
        documento.close();
        png = dir.resolve("firma.png").toString();
        // An all-black 40x20 image; only its being a valid PNG matters.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("firma.png").toFile());
    }

    @AfterAll
    static void detener() {
        tsa.stop(0);
    }

    /**
     * Each call writes a new copy of conf/firma.xml with the fixed TSA URL replaced, so a test can
     * aim at another URL without touching the shared conf.
     */
    static String configuracion(String tsaUrl) throws Exception {
        Path ruta = Files.createTempFile(dir, "conf", ".xml");
        Files.writeString(ruta, Files.readString(Path.of("conf/firma.xml")).replace("https://localhost:8443/", tsaUrl));
        return ruta.toString();
    }

    /**
     * ExecFirma reports through System.out, so it is swapped for a buffer. The finally block
     * restores it even when main throws, and the exception then fails the test. Tests running in
     * parallel would mix their output here.
     */
    static String[] ejecutar(String... args) throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(salida, true));
        try {
            ExecFirma.main(args);
        } finally {
            System.setOut(original);
        }
        // Trimmed and split on any line break. Stamped runs print three lines, with the time in
        // seconds second and "success" third; unstamped runs print only "success".
        return salida.toString().trim().split("\\R");
    }

    /** Signs with the demo signer and returns the printed lines; the output file is the input's name plus ".out". */
    static String[] firmar(String conf, String tipo, String in, String p12, String estampa, String tsaP12, String id, String visible, String ltv) throws Exception {
        // The same slot carries the PAdES reason and the XAdES-T element Id; in the other calls
        // the TSA keystore slot is "0".
        return ejecutar(tipo, conf, in, in + ".out", PKI + p12, "demo1234", estampa, tsaP12, "demo1234", id, "Bogota", visible, ltv);
    }

    static void assertError(String[] salida, String in) {
        assertTrue(salida[0].startsWith(ERROR), salida[0]);
        // A failed run must leave no output file behind.
        assertFalse(Files.exists(Path.of(in + ".out")));
    }

    static long segundos(TimeStampToken token) {
        // Milliseconds truncated to whole seconds, to match the printed value.
        return token.getTimeStampInfo().getGenTime().getTime() / 1000;
    }

    static String escribir(String nombre, String texto) throws Exception {
        return Files.writeString(dir.resolve(nombre), texto).toString();
    }

    @Test
    void cadesFirmaCadaArchivo() throws Exception {
        // The text file and the PDF are both signed as plain bytes in CAdES mode.
        for (String in : new String[]{escribir("a.txt", "uno"), pdf}) {
            assertArrayEquals(new String[]{"success"}, firmar(conf, "CADES", in, "signer.p12", "false", "0", "x", "x", "false"));
            CMSSignedData cms = new CMSSignedData(Files.readAllBytes(Path.of(in + ".out")));
            SignerInformation firmante = cms.getSignerInfos().iterator().next();
            // Finds the signer's certificate among the embedded ones by signer id; next() throws
            // if it was not embedded.
            assertTrue(firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) cms.getCertificates().getMatches(firmante.getSID()).iterator().next())));
            assertNotNull(firmante.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
            // The input is encapsulated in the output, so the signature is attached rather than
            // detached.
            assertArrayEquals(Files.readAllBytes(Path.of(in)), (byte[]) cms.getSignedContent().getContent());
        }
    }

    @Test
    void cadesEstampadoSellaElValorDeLaFirma() throws Exception {
        String in = escribir("b.txt", "dos");
        String[] salida = firmar(conf, "CADES", in, "signer.p12", "true", "0", "x", "x", "false");
        assertEquals("success", salida[2]);
        SignerInformation firmante = new CMSSignedData(Files.readAllBytes(Path.of(in + ".out"))).getSignerInfos().iterator().next();
        // The first value of the unsigned signature-time-stamp attribute is itself a CMS
        // SignedData, wrapped here as a token.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(firmante.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        // The stamp's imprint is SHA-256 over the signature value, so it covers the signature and
        // not the document.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(firmante.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
        assertEquals(Long.parseLong(salida[1]), segundos(token));
    }

    @Test
    void errorDelTsaNoFirma() throws Exception {
        String in = escribir("c.txt", "tres");
        // A client certificate that the TSA does not trust, given on the command line.
        assertError(firmar(conf, "CADES", in, "signer.p12", "true", PKI + "untrusted.p12", "x", "x", "false"), in);
        // Nothing answers on this port, so the TSA cannot be reached.
        assertError(firmar(configuracion("https://localhost:1/"), "CADES", in, "signer.p12", "true", "0", "x", "x", "false"), in);
    }

    @Test
    void firmanteRevocadoONoConfiableNoFirma() throws Exception {
        String in = escribir("d.txt", "cuatro");
        // Both keystores must be rejected before any output is written.
        assertError(firmar(conf, "CADES", in, "revoked.p12", "false", "0", "x", "x", "false"), in);
        assertError(firmar(conf, "CADES", in, "untrusted.p12", "false", "0", "x", "x", "false"), in);
    }

    @Test
    void argumentosInvalidos() throws Exception {
        String in = escribir("e.txt", "cinco");
        // Only four arguments.
        assertError(ejecutar("CADES", conf, in, in + ".out"), in);
        // An unknown signature type.
        assertError(firmar(conf, "PKCS1", in, "signer.p12", "false", "0", "x", "x", "false"), in);
        // A configuration file that was never created.
        assertError(firmar(dir.resolve("no.xml").toString(), "CADES", in, "signer.p12", "false", "0", "x", "x", "false"), in);
    }

    static AcroFields firmas(String in) throws Exception {
        // Every signature field is checked with iText's verify over its signed byte range before
        // the fields are returned for further checks.
        AcroFields campos = new PdfReader(in + ".out").getAcroFields();
        for (String nombre : campos.getSignatureNames()) {
            assertTrue(campos.verifySignature(nombre).verify(), nombre);
        }
        return campos;
    }

    @Test
    void padesInvisibleYEstampada() throws Exception {
        // With visible "false" the signature is invisible and its single field gets the default
        // name Signature1.
        assertArrayEquals(new String[]{"success"}, firmar(conf, "PADES", pdf, "signer.p12", "false", "0", "Prueba", "false", "false"));
        assertEquals(List.of("Signature1"), firmas(pdf).getSignatureNames());
        // The stamp flag is accepted in capitals, and the timestamp token ends up inside the PDF
        // signature.
        String[] salida = firmar(conf, "PADES", pdf, "signer.p12", "TRUE", "0", "Prueba", "0", "false");
        PdfPKCS7 firma = firmas(pdf).verifySignature("Signature1");
        assertEquals("Prueba", firma.getReason());
        assertEquals(Long.parseLong(salida[1]), segundos(firma.getTimeStampToken()));
        assertEquals("success", salida[2]);
    }

    /** Each page choice gives verified fields on the expected pages, each with the rectangle (llx,lly,urx,ury) expected on its page. */
    static void visible(String atributos, String buscado, String... esperados) throws Exception {
        // Expected pages: "-1" gives only the last page, "1-3" gives pages 1 and 3 but not page 2,
        // and "0" gives every page.
        for (String pagina : new String[]{"-1", "1-3", "0"}) {
            assertArrayEquals(new String[]{"success"}, firmar(conf, "PADES", pdf, "signer.p12", "false", "0", "Prueba",
                    pagina + "," + atributos + "," + png + ",Firma,Firmado,true," + buscado, "false"));
            AcroFields campos = firmas(pdf);
            int[] paginas = pagina.equals("-1") ? new int[]{3} : pagina.equals("0") ? new int[]{1, 2, 3} : new int[]{1, 3};
            // One field per selected page.
            assertEquals(paginas.length, campos.getSignatureNames().size());
            for (String nombre : campos.getSignatureNames()) {
                AcroFields.FieldPosition posicion = campos.getFieldPositions(nombre).get(0);
                assertTrue(Arrays.stream(paginas).anyMatch(p -> p == posicion.page), nombre);
                com.itextpdf.text.Rectangle r = posicion.position;
                // Each field is compared with the entry for its own page (index page - 1), with
                // coordinates truncated to int.
                assertEquals(esperados[posicion.page - 1], (int) r.getLeft() + "," + (int) r.getBottom() + "," + (int) r.getRight() + "," + (int) r.getTop());
            }
        }
    }

    @Test
    void padesVisibleEnRectanguloFijo() throws Exception {
        visible("100,100,300,160", "null", "100,100,300,160", "100,100,300,160", "100,100,300,160");
        // Called directly, a null page and a null search string sign every page at the rectangle.
        Firma firma = new Firma();
        firma.setSignType("PADES");
        firma.setImageSettings("Firma", png, null, 100, 100, 300, 160, "Firmado", true, null);
        firma.setVerify("CRL", PKI + "ca.crl", PKI + "trust.jks");
        // false turns off stamping.
        firma.firmar(pdf, pdf + ".out", PKI + "signer.p12", "demo1234", false, "Prueba");
        assertEquals(3, firmas(pdf).getSignatureNames().size());
    }

    @Test
    void padesVisibleJuntoAlTextoBuscado() throws Exception {
        // Offsets 0,-50,40,0 from the box of "Firma aqui"; its right edge is 100 plus the text's width.
        int derecha = (int) (100 + fuente.getWidthPoint("Firma aqui", 12)) + 40;
        String[] esperados = new String[3];
        for (int pagina = 1; pagina <= 3; pagina++) {
            // The baseline of "Firma aqui" on this page.
            int base = 500 - 50 * pagina;
            // The found box spans baseline+descent (descent is negative) to baseline+ascent, and
            // the -50 offset lowers its bottom. On page 2, with baseline 400, lly is the whole
            // part of 400 plus the descent, minus 50.
            esperados[pagina - 1] = "100," + ((int) (base + fuente.getFontDescriptor(BaseFont.DESCENT, 12)) - 50) + "," + derecha + "," + (int) (base + fuente.getFontDescriptor(BaseFont.ASCENT, 12));
        }
        visible("0,-50,40,0", "Firma aqui", esperados);
    }

    @Test
    void padesVisibleConErroresNoFirma() throws Exception {
        String malaImagen = escribir("mala.png", "no es imagen");
        // A separate copy, because doc.pdf.out is left by earlier tests and would break the
        // no-output check.
        String in = Files.copy(Path.of(pdf), dir.resolve("error.pdf")).toString();
        // The cases are page 5 of three, search text that does not occur, a range past the last
        // page, and an image file that is not a PNG.
        for (String visible : new String[]{"5,1,1,9,9," + png + ",F,T,true,null", "-1,1,1,9,9," + png + ",F,T,true,No existe",
                "1-5,1,1,9,9," + png + ",F,T,true,Firma aqui", "-1,1,1,9,9," + malaImagen + ",F,T,true,null"}) {
            assertError(firmar(conf, "PADES", in, "signer.p12", "false", "0", "Prueba", visible, "false"), in);
        }
    }

    @Test
    void padesLtvGuardaCrlCertificadosYSelloDeDocumento() throws Exception {
        String[] salida = firmar(conf, "PADES", pdf, "signer.p12", "false", "0", "Prueba", "false", "TRUE");
        assertEquals("success", salida[2]);
        AcroFields campos = firmas(pdf);
        // The last field is the document timestamp added after the signature.
        String sello = campos.getSignatureNames().get(campos.getSignatureNames().size() - 1);
        assertEquals(2, campos.getSignatureNames().size());
        // This subfilter marks a document-level RFC 3161 timestamp rather than a signature.
        assertEquals(new PdfName("ETSI.RFC3161"), campos.getSignatureDictionary(sello).getAsName(PdfName.SUBFILTER));
        assertEquals(Long.parseLong(salida[1]), segundos(campos.verifySignature(sello).getTimeStampToken()));
        PdfDictionary dss = new PdfReader(pdf + ".out").getCatalog().getAsDict(new PdfName("DSS"));
        // The first CRL stored in the catalog's DSS must be byte-identical to the CA's CRL file.
        assertArrayEquals(Files.readAllBytes(Path.of(PKI + "ca.crl")), PdfReader.getStreamBytes((PRStream) dss.getAsArray(new PdfName("CRLs")).getDirectObject(0)));
        assertEquals(2, dss.getAsArray(new PdfName("Certs")).size());
    }

    @Test
    void xadesTFirmaElElementoConSelloDeTiempo() throws Exception {
        String in = escribir("in.xml", "<factura><encabezado Id=\"enc\">1</encabezado><detalle Id=\"det\">x</detalle></factura>");
        // "det" in the reason slot names the element to sign.
        String[] salida = firmar(conf, "XADES-T", in, "signer.p12", "false", "0", "det", "x", "false");
        assertEquals("success", salida[2]);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        org.w3c.dom.Document documento = factory.newDocumentBuilder().parse(in + ".out");
        NodeList elementos = documento.getElementsByTagName("*");
        // Without a DTD or schema, "Id" attributes are not ID-typed, so the validator could not
        // resolve references such as "#det" until they are registered here.
        for (int i = 0; i < elementos.getLength(); i++) {
            if (((Element) elementos.item(i)).hasAttribute("Id")) {
                ((Element) elementos.item(i)).setIdAttribute("Id", true);
            }
        }
        Element firma = (Element) documento.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        // The signature is placed inside the element it signs.
        assertEquals("det", ((Element) firma.getParentNode()).getAttribute("Id"));
        // The signature is validated with the public key of the first certificate in the signer's
        // keystore chain.
        DOMValidateContext contexto = new DOMValidateContext(new CertificateFromBytes(Files.readAllBytes(Path.of(PKI + "signer.p12")), "demo1234").getCertificateChain()[0].getPublicKey(), firma);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto));
        // The MIME decoder accepts the line breaks that base64 in XML may contain.
        String token = documento.getElementsByTagNameNS("*", "EncapsulatedTimeStamp").item(0).getTextContent();
        assertEquals(Long.parseLong(salida[1]), segundos(new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(token)))));
    }

    @Test
    void xadesTSinElementoConEseIdNoFirma() throws Exception {
        String in = escribir("otro.xml", "<a Id=\"uno\"/>");
        // No element carries Id "dos".
        assertError(firmar(conf, "XADES-T", in, "signer.p12", "false", "0", "dos", "x", "false"), in);
    }
}
