/*
 * Signs each PdfParameters by running the PDF through successive incremental updates: every pass
 * reads the previous pass's output, adds one signature and returns the new bytes. The pages of
 * each image entry are walked in list order, then the optional LTV pass adds validation data and a
 * document time stamp. A single TSA client serves all signature passes, and the date returned is
 * the one recorded by the last client used.
 */
package co.com.garribex.sign.pdf;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.kronos.TSAClientKronos;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.ImageSettings;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.LtvTimestamp;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PAdES with iText: one invisible signature, or one signature per page of each ImageSettings, each
 * in append mode so that the earlier ones stay valid; LTV adds the DSS and a document time stamp.
 */
public class PdfSign extends Sign {

    public PdfSign(List<SignatureParameters> parameters) {
        super(parameters, "ERROR_PDF");
    }

    @Override
    protected ProcessResponseSign sign(SignatureParameters parametros) throws Exception {
        PdfParameters p = (PdfParameters) parametros;
        // Built once per document and shared by every field, so its recorded time belongs to the
        // last stamped signature; null signs with no signature time stamp.
        TSAClientKronos tsa = p.getTimeStampSettings() == null ? null : new TSAClientKronos(p.getTimeStampSettings());
        byte[] pdf = p.getData();
        if (p.imageSettings == null) {
            // With no image entries a single invisible field is signed; the page argument 0 is not
            // read in that case.
            pdf = firmarCampo(p, pdf, tsa, null, 0);
        } else {
            // Entries with pages {1, 3} and {2} sign three times, on pages 1, 3, then 2, each pass
            // over the previous output; an empty list leaves pdf as given.
            for (ImageSettings imagen : p.imageSettings) {
                for (int pagina : imagen.getPages()) {
                    pdf = firmarCampo(p, pdf, tsa, imagen, pagina);
                }
            }
        }
        if (p.pathTsaCertificates != null) {
            // The LTV client replaces the signature client, so the returned date becomes the
            // document stamp's time.
            tsa = new TSAClientKronos(p.ltvTimeStampSettings);
            pdf = agregarLtv(p, pdf, tsa);
        }
        return new ProcessResponseSign(pdf, tsa == null ? null : tsa.getTimeStamp());
    }

    private byte[] firmarCampo(PdfParameters p, byte[] pdf, TSAClientKronos tsa, ImageSettings imagen, int pagina) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // '\0' keeps the PDF version, null keeps the work in memory, and true appends an
        // incremental update so the byte ranges of earlier signatures stay intact.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setReason(p.reason);
        appearance.setLocation(p.location);
        appearance.setAcro6Layers(p.acro6Layers);
        if (imagen != null) {
            // With several pages getFieldName appends the page number, giving each field its own
            // name.
            appearance.setVisibleSignature(imagen.getRectangle(), pagina, imagen.getFieldName(pagina));
            appearance.setLayer2Text(imagen.getText());
            appearance.setRenderingMode(imagen.getRenderingMode());
            try {
                appearance.setImage(Image.getInstance(imagen.getImage()));
            } catch (Exception e) {
                // An unreadable image is dropped and the field drawn without it, unless the entry
                // asks for validation; then the whole document fails.
                if (imagen.isImageValidation()) {
                    throw new Exception("La imagen de la firma visible no es válida", e);
                }
            }
        }
        // Detached CAdES over SHA-256; size 0 lets iText choose the placeholder, adding room for a
        // token when a client is given, and null CRL and OCSP clients embed no revocation data.
        MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
                new PrivateKeySignature(p.getCertificate().getPrivateKey(), "SHA-256", null),
                p.getCertificate().getCertificateChain(), null, null, tsa, 0, MakeSignature.CryptoStandard.CADES);
        return out.toByteArray();
    }

    private byte[] agregarLtv(PdfParameters p, byte[] pdf, TSAClientKronos tsa) throws Exception {
        List<byte[]> certificados = new ArrayList<byte[]>();
        try (InputStream in = new FileInputStream(p.pathTsaCertificates)) {
            for (Certificate certificado : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                certificados.add(certificado.getEncoded());
            }
        }
        // A single CRL, read again from ltvRevocationVerify's file, is attached for every
        // signature.
        List<byte[]> crls = Collections.singletonList(p.ltvRevocationVerify.getCrl().getEncoded());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        LtvVerification verificacion = stamper.getLtvVerification();
        // Every signature field in the document, those from earlier runs included, gets the same
        // CRL and certificates; null adds no OCSP responses.
        for (String nombre : stamper.getAcroFields().getSignatureNames()) {
            verificacion.addVerification(nombre, null, crls, certificados);
        }
        // The document time stamp is made in this same append pass, so it covers the DSS just
        // added; a null name lets iText name the field.
        LtvTimestamp.timestamp(stamper.getSignatureAppearance(), tsa, null);
        return out.toByteArray();
    }
}
