/*
 * Builds the service for a logical name by reflection, reading the class name from the entry and
 * calling that class's no-argument constructor.
 */
package com.custom.jpos.services;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

// Crea il servizio indicato da serviceClass nella JposEntry di jpos.xml
public class ServiceInstanceFactory implements JposServiceInstanceFactory {

	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		try {
			return (JposServiceInstance) Class.forName((String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME))
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// A reflective failure, such as an unknown class or no such constructor, becomes
			// JPOS_E_NOSERVICE with the cause kept.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create service for " + logicalName, e);
		}
	}
}
