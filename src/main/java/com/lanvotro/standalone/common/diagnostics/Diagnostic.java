package com.lanvotro.standalone.common.diagnostics;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One reported value; it can write itself as XML and be read back by {@link Reporter#fromXml(Element)}.
 */
public interface Diagnostic {
    /**
     * The element written here is the one Reporter.fromXml reads back.
     */
    Element toXml(Document document);

    double getValue();

    List asList();

    boolean isPlural();
}
