/*
 * Builds a CMS SignedData over each document with BouncyCastle, hashing the signer's certificate
 * into a signed attribute and embedding the whole chain. With time-stamp settings the finished
 * signature value is sent to the TSA and the token put back as an unsigned attribute, which leaves
 * the signature valid because unsigned attributes lie outside the signed data.
 */
package co.com.garribex.sign.pkcs7;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.kronos.TSAClientKronos;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * CAdES-BES (CMS SignedData, SHA-256 with RSA, signing-certificate-v2) of any file, written as DER.
 * With time stamp settings the signature value is stamped (id-aa-signatureTimeStampToken).
 */
public class PKCS7Sign extends Sign {

    public PKCS7Sign(List<SignatureParameters> parameters) {
        super(parameters, "ERROR_PKCS7");
    }

    @Override
    protected String documento(SignatureParameters parametros) {
        // The leading space makes the message read "No se pudo firmar el documento doc.txt: ..."
        // for a name of doc.txt.
        return " " + ((PKCS7Parameters) parametros).fileNameAndExtension;
    }

    @Override
    protected ProcessResponseSign sign(SignatureParameters parametros) throws Exception {
        PKCS7Parameters p = (PKCS7Parameters) parametros;
        X509Certificate[] chain = p.getCertificate().getCertificateChain();
        SigningCertificateV2 signingCertificate = new SigningCertificateV2(
                new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())));
        AttributeTable atributos = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificate)));

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The default generator adds the standard attributes, such as content type, signing time
        // and message digest, to the signing-certificate table given here.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(atributos))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(p.getCertificate().getPrivateKey()), chain[0]));
        generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        // True embeds the data; false gives a detached signature that can only be checked with the
        // original file.
        CMSSignedData firmado = generator.generate(new CMSProcessableByteArray(p.getData()), p.attached);

        Date fecha = null;
        if (p.getTimeStampSettings() != null) {
            TSAClientKronos tsa = new TSAClientKronos(p.getTimeStampSettings());
            // The generator was given a single signer, so the first entry is the one to stamp.
            SignerInformation firmante = firmado.getSignerInfos().iterator().next();
            // The token covers the raw signature value, hashed with the client's own digest
            // algorithm.
            byte[] token = tsa.getTimeStampToken(tsa.getMessageDigest().digest(firmante.getSignature()));
            // The new table replaces the whole unsigned set, so this token becomes its only
            // attribute.
            firmante = SignerInformation.replaceUnsignedAttributes(firmante, new AttributeTable(new Attribute(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token)))));
            // SignerInformation and CMSSignedData cannot be changed in place, so the stamped
            // signer goes into a new SignedData.
            firmado = CMSSignedData.replaceSigners(firmado, new SignerInformationStore(firmante));
            fecha = tsa.getTimeStamp();
        }
        // fecha stays null without a TSA, which isTimeStamped then reports as false.
        return new ProcessResponseSign(firmado.getEncoded("DER"), fecha);
    }
}
