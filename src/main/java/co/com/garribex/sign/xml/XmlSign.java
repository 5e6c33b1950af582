/*
 * Parses the XML, takes the first element in document order whose Id attribute equals the
 * requested value, registers that attribute as an ID and signs the element with xades4j, the
 * signature going in as its child. For the XAdES-T stamp xades4j hands bytes to a lambda that asks
 * the kronos client for a token; the time that client records is returned with the serialized
 * document.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.kronos.TSAClientKronos;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesTSigningProfile;
import xades4j.providers.TimeStampTokenGenerationException;
import xades4j.providers.TimeStampTokenProvider.TimeStampTokenRes;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * Enveloped XAdES-T of the element whose Id is given: signed by reference, the signature appended
 * inside it, the signature time stamp from the kronos TSA client.
 */
public class XmlSign extends Sign {

    public XmlSign(List<SignatureParameters> parameters) {
        super(parameters, "ERROR_XML");
    }

    @Override
    protected ProcessResponseSign sign(SignatureParameters parametros) throws Exception {
        XmlParameters p = (XmlParameters) parametros;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Any document that declares a DOCTYPE fails to parse, so no DTD or entity declaration is
        // ever processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        Document documento = factory.newDocumentBuilder().parse(new ByteArrayInputStream(p.getData()));

        Element elemento = null;
        // Every element, root included, in document order; the loop stops at the first match.
        NodeList elementos = documento.getElementsByTagName("*");
        for (int i = 0; i < elementos.getLength() && elemento == null; i++) {
            if (p.id.equals(((Element) elementos.item(i)).getAttribute("Id"))) {
                elemento = (Element) elementos.item(i);
            }
        }
        if (elemento == null) {
            throw new Exception("No existe en el XML un elemento con Id " + p.id);
        }
        // Without this the "#" + id reference could not be resolved by getElementById, and signing
        // would fail.
        elemento.setIdAttribute("Id", true);

        // One client per document; its recorded time is the date put in the response.
        TSAClientKronos tsa = new TSAClientKronos(p.getTimeStampSettings());
        new XadesTSigningProfile(new DirectKeyingDataProvider(p.getCertificate().getCertificateChain()[0], p.getCertificate().getPrivateKey()))
                .withTimeStampTokenProvider((entrada, algoritmo) -> {
                    // TSA failures are wrapped in TimeStampTokenGenerationException, the checked
                    // type the provider may throw, so they still reach Sign.signData as one
                    // failure.
                    try {
                        byte[] token = tsa.getTimeStampToken(tsa.getMessageDigest().digest(entrada));
                        return new TimeStampTokenRes(token, tsa.getTimeStamp());
                    } catch (Exception e) {
                        throw new TimeStampTokenGenerationException("No se obtuvo el sello de tiempo", e);
                    }
                })
                .newSigner()
                .sign(new SignedDataObjects(new DataObjectReference("#" + p.id).withTransform(new EnvelopedSignatureTransform())), elemento);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A default transformer writes the DOM without indenting, so whitespace inside the signed
        // element is not changed.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(documento), new StreamResult(out));
        return new ProcessResponseSign(out.toByteArray(), tsa.getTimeStamp());
    }
}
