/*
 * Writes diagnostic reports, their attached blocks and the current registry settings into one DOM
 * tree, and reads such trees back. writeDocument builds a root with a date attribute and three
 * children: reports, blocks and settings. It then writes the raw XML and a report rendered through
 * a stylesheet to whichever writers are set; save opens those writers on files. parseSettings
 * works the other way: it rebuilds reports keyed by their id, attaches each block to the report
 * named by its reportId, and rebuilds a DiagnosticRegistry from the settings entries. It also
 * renders the parsed document with the same stylesheet. The report serial, written as id and as
 * reportId, is the only link between a block and its report.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.EscapeUtil;
import com.lanvotro.standalone.common.util.XmlFactories;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DiagnosticsXml {
	private static final String settingsTag;
	private static final String titleAttr;
	private static final String signatureAttr;
	private static final String methodAttr;
	private static final String classAttr;
	private static final String packageAttr;
	private static final String noteAttr;
	private static final String keyAttr;
	private static final String indexAttr;
	private static final String reportIdAttr;
	private static final String blockTag;
	private static final String levelAttr;
	private static final String idAttr;
	private static final String unitTag;
	/**
	 * Holds the reports to write. buildUnitsNode sorts this list in place, so the blocks section
	 * follows the same order.
	 */
	private final List units;
	/**
	 * Rebuilt on every writeDocument call, and shared by the node builders and both output steps.
	 */
	private Document document;
	private Writer xmlOutput;
	private Writer reportOutput;
	private DiagnosticRegistry settings;
	private static String[] stringTable;

	/**
	 * Takes its settings from the static Reporter.registry.
	 */
	public DiagnosticsXml() {
		this.units = new ArrayList();
		this.settings = Reporter.registry;
	}

	public DiagnosticsXml(DiagnosticSummary summary) {
		this.units = new ArrayList();
		this.settings = summary.getRegistry();
		this.units.addAll(summary.filter(Integer.MAX_VALUE, 0));
	}

	public void addUnit(DiagnosticReport report) {
		this.units.add(report);
	}

	/**
	 * This class only flushes the writers and never closes them; save closes the ones it opens.
	 */
	void setXmlWriter(Writer writer) {
		this.xmlOutput = writer;
	}

	private void setReportWriter(Writer writer) {
		this.reportOutput = writer;
	}

	/**
	 * The elapsed time goes to the error logger at info level, for example "Diagnostics written in
	 * 42 ms".
	 */
	void writeAndLog() throws DiagnosticsException {
		long start = System.currentTimeMillis();
		this.writeDocument();
		LoggingConfig.getErrorLogger().info(stringTable[22] + (System.currentTimeMillis() - start) + stringTable[21]);
	}

	/**
	 * The stream is closed even if parsing throws. Parse errors arrive as DiagnosticsException.
	 */
	public static DiagnosticSummary readFile(File file) throws DiagnosticsException, IOException {
		FileInputStream istream = null;

		try {
			istream = new FileInputStream(file);
			return parseSettings(istream);
		} finally {
			if (istream != null) {
				istream.close();
			}

		}
	}

	public static DiagnosticSummary parseSettings(InputStream istream) throws DiagnosticsException {
		try {
			DocumentBuilder parser = XmlFactories.getDocumentBuilderFactory().newDocumentBuilder();
			// External entities resolve to empty content so the file cannot pull in outside data
			parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// Input is always decoded as UTF-8, the same encoding that save writes with.
			Document doc = parser.parse(new InputSource(new InputStreamReader(istream, stringTable[3])));
			Map units = new HashMap();
			// Reports must be read before blocks, because readBlocks looks up each block's owner
			// in the map this call fills.
			readUnits(doc.getElementsByTagName(unitTag), units);
			readBlocks(doc.getElementsByTagName(blockTag), units);
			// The document must contain a settings element, since item(0) is cast and used without
			// a null check.
			NodeList settingsNodes = ((Element)doc.getElementsByTagName(settingsTag).item(0)).getChildNodes();
			DiagnosticRegistry settings = readSettingsEntries(settingsNodes);
			String report = formatDocument(doc);
			return new DiagnosticSummary(units.values(), report, settings);
		} catch (ParserConfigurationException e) {
			throw new DiagnosticsException(stringTable[1], e);
		} catch (SAXException e) {
			throw new DiagnosticsException(stringTable[2], e);
		} catch (IOException e) {
			throw new DiagnosticsException(stringTable[0], e);
		}
	}

	/**
	 * Loads the stylesheet as a resource next to this class and renders the whole parsed document
	 * to a string. Any failure, including a missing stylesheet, is thrown again as the transform
	 * error.
	 */
	private static String formatDocument(Document doc) throws DiagnosticsException {
		try {
			InputStream styleSheet = DiagnosticsXml.class.getResourceAsStream(stringTable[14]);
			if (styleSheet == null) {
				throw new DiagnosticsException(stringTable[15]);
			}

			Transformer t;
			try {
				t = XmlFactories.newTransformer(styleSheet);
			} finally {
				// The stream is closed right after the transformer is built, whether or not
				// building succeeds.
				styleSheet.close();
			}
			StringWriter result = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(result));
			return result.toString();
		} catch (Exception e) {
			throw new DiagnosticsException(stringTable[5], e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new DiagnosticsException(stringTable[5], e);
		}
	}

	private static DiagnosticRegistry readSettingsEntries(NodeList settings) {
		DiagnosticRegistry registry = new DiagnosticRegistry();

		for(int i = 0; i < settings.getLength(); ++i) {
			// Every child of the settings element is cast to Element, so that element must hold
			// only element children, with no whitespace text between them.
			Element element = (Element)settings.item(i);
			Diagnostic setting = Reporter.fromXml(element);
			String key = element.getAttribute(keyAttr);
			// Entries without a key are skipped entirely.
			if (key.length() > 0) {
				String methodName;
				String packageName = element.getAttribute(packageAttr);
				// Example: package "a.b" and class "C" give "a.b.C"; an empty package leaves just
				// "C".
				String typeName = packageName.length() > 0 ? packageName + '.' + element.getAttribute(classAttr) : element.getAttribute(classAttr);
				// With a method attribute "run()" this gives "a.b.C.run()". Without a type, the
				// method attribute is used as it stands.
				if (typeName.length() > 0 && element.getAttribute(methodAttr).length() > 0) {
					methodName = typeName + '.' + element.getAttribute(methodAttr);
				} else {
					methodName = element.getAttribute(methodAttr);
				}

				if (key != null) {
					// The most specific target wins: a method, then a type, then a registration by
					// key alone. These match the three shapes that buildSettingEntryNode writes.
					if (methodName.length() > 0) {
						registry.reporterFor(key, new MethodSignature(methodName)).register(setting);
					} else if (typeName.length() > 0) {
						registry.reporterFor(key, TypeRef.of(typeName)).register(setting);
					} else {
						registry.reporterFor(key).register(setting);
					}
				}
			}
		}

		return registry;
	}

	private static void readBlocks(NodeList blocks, Map units) {
		for(int i = 0; i < blocks.getLength(); ++i) {
			Element e = (Element)blocks.item(i);
			String id = e.getAttribute(reportIdAttr);
			// A missing or non-numeric index becomes 0.
			int index = parseIntOrZero(e.getAttribute(indexAttr));
			String title = e.getAttribute(titleAttr);
			String declClass = e.getAttribute(classAttr);
			String declMethod = e.getAttribute(signatureAttr);
			String note = e.getAttribute(noteAttr);
			DiagnosticBlock block;
			// A signature is always prefixed with the class attribute, so a block with a signature
			// needs its class as well. With neither, the block has no source or target.
			if (declMethod.length() > 0) {
				block = new DiagnosticBlock(index, title, new MethodSignature(declClass + '.' + declMethod), null);
			} else if (declClass.length() > 0) {
				block = new DiagnosticBlock(index, title, TypeRef.of(declClass), null);
			} else {
				block = new DiagnosticBlock(index, title, null);
			}

			NodeList metrics = e.getElementsByTagName(stringTable[11]);

			for(int j = 0; j < metrics.getLength(); ++j) {
				Element mElt = (Element)metrics.item(j);
				// getElementsByTagName also returns nested descendants, so this check keeps only
				// the direct diagnostic children.
				if (mElt.getParentNode() != e) continue;
				block.addDetail(Reporter.fromXml(mElt));
			}

			if (note.length() > 0) {
				block.setNote(note);
			}

			// A block whose reportId matches no report is dropped without notice.
			DiagnosticReport owner = (DiagnosticReport)units.get(id);
			if (owner != null) {
				owner.addAttachment(block);
			}
		}

	}

	private static void readUnits(NodeList units, Map reportsById) {
		for(int i = 0; i < units.getLength(); ++i) {
			Element e = (Element)units.item(i);
			String id = e.getAttribute(idAttr);
			int level = parseIntOrZero(e.getAttribute(levelAttr));
			String title = e.getAttribute(titleAttr);
			String declClass = e.getAttribute(classAttr);
			String declMethod = e.getAttribute(signatureAttr);
			DiagnosticReport report;
			if (declMethod.length() > 0) {
				report = new DiagnosticReport(level, title, new MethodSignature(declClass + '.' + declMethod), null);
			} else if (declClass.length() > 0) {
				report = new DiagnosticReport(level, title, TypeRef.of(declClass), null);
			} else {
				report = new DiagnosticReport(level, title, null);
			}

			NodeList metrics = e.getElementsByTagName(stringTable[11]);

			for(int j = 0; j < metrics.getLength(); ++j) {
				Element mElt = (Element)metrics.item(j);
				if (mElt.getParentNode() != e) continue;
				report.addDetail(Reporter.fromXml(mElt));
			}

			// A later report with the same id replaces the earlier one in the map.
			reportsById.put(id, report);
		}

	}

	/**
	 * Example: "7" gives 7, while "", "x" or a value out of int range gives 0.
	 */
	private static int parseIntOrZero(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Each call builds a fresh document, so repeated calls do not add to earlier output.
	 */
	private void writeDocument() throws FactoryConfigurationError, DiagnosticsException {
		this.document = this.createDocument();
		Element root = this.document.createElement(stringTable[9]);
		this.setAttributeOrWarn(root, stringTable[8], (new Date()).toString());
		this.document.appendChild(root);
		root.appendChild(this.buildUnitsNode());
		root.appendChild(this.buildBlocksNode());
		root.appendChild(this.buildSettingsNode());
		// Both outputs are optional. With no writers set, the document is built but nothing is
		// written.
		if (this.xmlOutput != null) {
			this.writeXmlOutput();
		}

		if (this.reportOutput != null) {
			this.writeReportOutput();
		}

	}

	private Document createDocument() throws DiagnosticsException {
		try {
			DocumentBuilder dBuilder = XmlFactories.getDocumentBuilderFactory().newDocumentBuilder();
			return dBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			throw new DiagnosticsException(stringTable[4], e);
		}
	}

	/**
	 * Uses an identity transformer, so the DOM is written unchanged. I/O failures get their own
	 * message; every other failure gets the transform message.
	 */
	private void writeXmlOutput() throws DiagnosticsException {
		try {
			Transformer transformer = XmlFactories.getTransformerFactory().newTransformer();
			transformer.transform(new DOMSource(this.document), new StreamResult(this.xmlOutput));
			// Flushing is needed because save wraps each file in a BufferedWriter, while the
			// writer itself stays open.
			this.xmlOutput.flush();
		} catch (TransformerConfigurationException e) {
			throw new DiagnosticsException(stringTable[5], e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new DiagnosticsException(stringTable[5], e);
		} catch (TransformerException e) {
			throw new DiagnosticsException(stringTable[5], e);
		} catch (IOException e) {
			throw new DiagnosticsException(stringTable[13], e);
		}
	}

	private void writeReportOutput() throws DiagnosticsException {
		try {
			// getClass() resolves the relative stylesheet name against the package of the runtime
			// class.
			InputStream styleSheet = this.getClass().getResourceAsStream(stringTable[7]);
			if (styleSheet == null) {
				// Thrown inside the try, so the catch below reports a missing stylesheet as a
				// transform failure.
				throw new IOException(stringTable[6]);
			}

			Transformer transformer;
			try {
				transformer = XmlFactories.newTransformer(styleSheet);
			} finally {
				styleSheet.close();
			}
			transformer.transform(new DOMSource(this.document), new StreamResult(this.reportOutput));
			this.reportOutput.flush();
		} catch (Exception e) {
			throw new DiagnosticsException(stringTable[5], e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new DiagnosticsException(stringTable[5], e);
		}
	}

	private Node buildUnitsNode() {
		// Sorting happens before any node is built, and buildBlocksNode then walks the same sorted
		// list.
		Collections.sort(this.units, DiagnosticReport.BY_LEVEL);
		Element rootElement = this.document.createElement(stringTable[10]);
		Iterator iter = this.units.iterator();

		while(iter.hasNext()) {
			DiagnosticReport unit = (DiagnosticReport)iter.next();
			rootElement.appendChild(this.buildUnitNode(unit));
		}

		return rootElement;
	}

	private Node buildUnitNode(DiagnosticReport unit) {
		Element metricElt = this.document.createElement(unitTag);
		// This serial is what each block's reportId refers to, and the key under which readUnits
		// stores the report.
		this.setAttributeOrWarn(metricElt, idAttr, String.valueOf(unit.getSerial()));
		this.setAttributeOrWarn(metricElt, levelAttr, String.valueOf(unit.getLevel()));
		this.setAttributeOrWarn(metricElt, titleAttr, unit.getTitle());
		// Only the short declaration is stored here. readUnits later prefixes it with the class
		// attribute to rebuild the method signature.
		if (unit.getSource() != null) {
			this.setAttributeOrWarn(metricElt, signatureAttr, unit.getSource().getShortDeclaration());
		}

		if (unit.getTarget() != null) {
			this.setAttributeOrWarn(metricElt, classAttr, unit.getTarget().toString());
		}

		// The report's description becomes the element's text, followed by one child element per
		// diagnostic detail.
		metricElt.appendChild(this.document.createTextNode(EscapeUtil.escapeUnicode(unit.describe())));
		Diagnostic[] metrics = unit.getDetailArray();

		for(int i = 0; i < metrics.length; ++i) {
			metricElt.appendChild(metrics[i].toXml(this.document));
		}

		return metricElt;
	}

	/**
	 * Blocks are written in a flat list under one element, grouped by report in report order. Each
	 * carries its owner's serial.
	 */
	private Node buildBlocksNode() {
		Element rootElement = this.document.createElement(stringTable[12]);
		Iterator unitIter = this.units.iterator();

		while(unitIter.hasNext()) {
			DiagnosticReport unit = (DiagnosticReport)unitIter.next();
			Iterator blockIter = unit.getAttachments().iterator();

			while(blockIter.hasNext()) {
				DiagnosticBlock block = (DiagnosticBlock)blockIter.next();
				rootElement.appendChild(this.buildBlockNode(unit, block));
			}
		}

		return rootElement;
	}

	private Node buildBlockNode(DiagnosticReport unit, DiagnosticBlock block) {
		Element rootElement = this.document.createElement(blockTag);
		this.setAttributeOrWarn(rootElement, indexAttr, String.valueOf(block.getIndex()));
		this.setAttributeOrWarn(rootElement, reportIdAttr, String.valueOf(unit.getSerial()));
		this.setAttributeOrWarn(rootElement, titleAttr, block.getName());
		if (block.getSource() != null) {
			this.setAttributeOrWarn(rootElement, signatureAttr, block.getSource().getShortDeclaration());
		}

		if (block.getTarget() != null) {
			this.setAttributeOrWarn(rootElement, classAttr, block.getTarget().toString());
		}

		if (block.getNote() != null) {
			this.setAttributeOrWarn(rootElement, noteAttr, block.getNote());
		}

		rootElement.appendChild(this.document.createTextNode(EscapeUtil.escapeUnicode(block.getText())));
		Diagnostic[] metrics = block.getDetailArray();

		for(int i = 0; i < metrics.length; ++i) {
			rootElement.appendChild(metrics[i].toXml(this.document));
		}

		return rootElement;
	}

	/**
	 * Writes one entry per registry mapping: the key supplies the target and the value supplies
	 * the stored setting.
	 */
	private Node buildSettingsNode() {
		Element rootElement = this.document.createElement(settingsTag);
		Iterator entryIter = this.settings.getAll().entrySet().iterator();

		while(entryIter.hasNext()) {
			Map.Entry entry = (Map.Entry)entryIter.next();
			ProfileKey reportKey = (ProfileKey)entry.getKey();
			Diagnostic setting = (Diagnostic)entry.getValue();
			rootElement.appendChild(this.buildSettingEntryNode(reportKey, setting));
		}

		return rootElement;
	}

	/**
	 * Starts from the setting's own XML and then adds the key and target attributes. A method key
	 * adds method, signature, class and package; a type key adds class and package; a key-only
	 * entry adds no target attributes.
	 */
	private Node buildSettingEntryNode(ProfileKey key, Diagnostic setting) {
		Element element = setting.toXml(this.document);
		this.setAttributeOrWarn(element, keyAttr, key.getKey());
		if (key.getMethod() != null) {
			this.setAttributeOrWarn(element, methodAttr, key.getMethod().getShortDeclaration());
			this.setAttributeOrWarn(element, signatureAttr, key.getMethod().getSignatureTypes());
			this.setAttributeOrWarn(element, classAttr, key.getMethod().getOwner().getRelativeName());
			this.setAttributeOrWarn(element, packageAttr, key.getMethod().getOwner().getPackageName());
		} else if (key.getType() != null) {
			this.setAttributeOrWarn(element, classAttr, key.getType().getRelativeName());
			this.setAttributeOrWarn(element, packageAttr, key.getType().getPackageName());
		}

		return element;
	}

	/**
	 * A null name or value is never written. Instead it is logged as a warning to the diagnostics
	 * logger, for example "Cannot set attribute on <report>: title=null", and the element is left
	 * without that attribute.
	 */
	private static void setAttributeOrWarn(Element element, String name, String value) {
		if (name != null && value != null) {
			element.setAttribute(name, value);
		} else {
			LoggingConfig.getLogger(stringTable[20]).warning(stringTable[18] + element.getNodeName() + stringTable[19] + name + stringTable[17] + value);
		}

	}

	/**
	 * Either file may be null to skip that output. Both are written as UTF-8 through buffered
	 * writers, which writeAndLog flushes.
	 */
	public void save(File xmlFile, File reportFile) throws IOException, DiagnosticsException {
		Writer xmlWriter = null;
		Writer reportWriter = null;

		try {
			if (xmlFile != null) {
				xmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), stringTable[3]));
				this.setXmlWriter(xmlWriter);
			}

			if (reportFile != null) {
				reportWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile), stringTable[3]));
				this.setReportWriter(reportWriter);
			}

			this.writeAndLog();
		} finally {
			// Empty output files are removed
			if (xmlWriter != null) {
				xmlWriter.close();
				// A zero-length file means no output reached it, for example when building the
				// document threw before anything was written.
				if (xmlFile.length() == 0L) {
					xmlFile.delete();
				}
			}

			if (reportWriter != null) {
				reportWriter.close();
				if (reportFile.length() == 0L) {
					reportFile.delete();
				}
			}

		}

	}

	static {
		// These tag and attribute names define the file format, so renaming one stops files
		// written with the old name from being read. Messages and resource names are looked up by
		// position in stringTable, so reordering entries changes the text each method uses.
		String[] strings = new String[23];
		indexAttr = "index";
		unitTag = "report";
		signatureAttr = "signature";
		keyAttr = "key";
		noteAttr = "note";
		reportIdAttr = "reportId";
		blockTag = "block";
		settingsTag = "settings";
		methodAttr = "method";
		idAttr = "id";
		levelAttr = "level";
		classAttr = "class";
		packageAttr = "package";
		titleAttr = "title";
		strings[0] = "Cannot read diagnostics XML";
		strings[1] = "Cannot create XML parser";
		strings[2] = "Malformed diagnostics XML";
		strings[3] = "UTF-8";
		strings[4] = "Cannot create XML document";
		strings[5] = "Cannot transform diagnostics XML";
		strings[6] = "Stylesheet not found: diagnostics.xsl";
		strings[7] = "diagnostics.xsl";
		strings[8] = "date";
		strings[9] = "diagnostics";
		strings[10] = "reports";
		strings[11] = "diagnostic";
		strings[12] = "blocks";
		strings[13] = "Cannot write diagnostics XML";
		strings[14] = "diagnostics.xsl";
		strings[15] = "Stylesheet not found: diagnostics.xsl";
		strings[16] = "com.lanvotro.standalone.common.diagnostics.DiagnosticsXml";
		strings[17] = "=";
		strings[18] = "Cannot set attribute on <";
		strings[19] = ">: ";
		strings[20] = "diagnostics";
		strings[21] = " ms";
		strings[22] = "Diagnostics written in ";
		stringTable = strings;
	}

	// Strings shorter than two characters get an extra XOR on their first character
	private static char[] toXorChars(String s) {
		char[] buff = s.toCharArray();
		if (buff.length < 2) {
			buff[0] = (char)(buff[0] ^ 0x2e);
		}

		return buff;
	}

	// XORs each character with a key repeating every five positions
	private static String decodeString(char[] chars) {
		int length = chars.length;

		for(int i = 0; i < length; ++i) {
			byte baseVal;
			switch(i % 5) {
			case 0:
				baseVal = 20;
				break;
			case 1:
				baseVal = 55;
				break;
			case 2:
				baseVal = 57;
				break;
			case 3:
				baseVal = 45;
				break;
			default:
				baseVal = 46;
			}

			chars[i] = (char)(chars[i] ^ baseVal);
		}

		return (new String(chars)).intern();
	}
}
