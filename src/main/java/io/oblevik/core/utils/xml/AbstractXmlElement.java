/*
 * Unmarshals a DOM node with JAXB into an object of type T and keeps it in a field for subclasses.
 */
package io.oblevik.core.utils.xml;

import jakarta.xml.bind.Binder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import org.w3c.dom.Node;

public abstract class AbstractXmlElement<T> {

    protected T nodeObject;

    @SuppressWarnings("unchecked")
    protected void nodeToObject(Node node, Class clazz) throws JAXBException {

        JAXBContext jc = JAXBContext.newInstance(clazz);
        Binder<Node> binder = jc.createBinder();
        // Unmarshalling with an explicit class always yields a JAXBElement; the cast to T is
        // unchecked.
        JAXBElement<T> jaxbElement = (JAXBElement<T>) binder.unmarshal(node, clazz);
        // If unmarshalling throws, the earlier nodeObject is kept.
        nodeObject = jaxbElement.getValue();
    }
}
