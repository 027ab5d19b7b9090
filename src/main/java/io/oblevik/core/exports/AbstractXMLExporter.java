/*
 * Base for XML exporters: a subclass fills rootElement in createRootElement, and marshal turns it
 * into indented XML under the tag named by getRootElementName. marshal reads rootElement as it
 * stands, so createRootElement must run first.
 */
package io.oblevik.core.exports;

import io.oblevik.core.imports.ProgressListener;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractXMLExporter<T> {

    protected T rootElement;

    public abstract void createRootElement(ProgressListener parent, String currentProfileCode);

    protected abstract Class getRootElementClass();

    protected abstract String getRootElementName();

    public abstract void setCancel();

    /**
     * @return the root element marshalled to formatted XML
     * @throws JAXBException if marshalling fails
     */
    public String marshal() throws JAXBException {
        StringWriter stringWriter = new StringWriter();

        // A new JAXB context is built on every call and is bound to the root class only.
        JAXBContext jaxbContext = JAXBContext.newInstance(getRootElementClass());

        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        // Wrapping the value in a JAXBElement supplies the root tag name, so the root class needs
        // no @XmlRootElement of its own.
        JAXBElement<T> root = new JAXBElement<>(
                javax.xml.namespace.QName.valueOf(getRootElementName()),
                getRootElementClass(),
                rootElement
        );

        jaxbMarshaller.marshal(root, stringWriter);
        String result = stringWriter.toString();
        log.debug(result);

        return result;
    }
}
