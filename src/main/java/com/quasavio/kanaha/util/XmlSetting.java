package com.quasavio.kanaha.util;

import java.io.File;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads the XML configuration files from the folder in the system property kanaha.config.dir
 * (default "config").
 */
public class XmlSetting {

	public static final String CONFIG_DIR_PROPERTY = "kanaha.config.dir"; //$NON-NLS-1$

	private static Logger log = Logger.getLogger(XmlSetting.class);

	public static Element getUserFactoryConfig() {
		return read("user-factory.xml"); //$NON-NLS-1$
	}

	public static Element getUserInterfaceConfig() {
		return read("user-interface.xml"); //$NON-NLS-1$
	}

	/**
	 * The file is read again on every call. Returns null, with the cause logged, when it cannot
	 * be read.
	 */
	private static Element read(String fileName) {
		File file = new File(System.getProperty(CONFIG_DIR_PROPERTY, "config"), fileName); //$NON-NLS-1$
		try {
			return new SAXBuilder().build(file).getRootElement();
		} catch (Exception e) {
			log.error("Could not read " + file, e);
			return null;
		}
	}
}
