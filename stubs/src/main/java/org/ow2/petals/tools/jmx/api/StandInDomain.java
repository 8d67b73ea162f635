/* Stand-in for an ESB domain, which cannot be had here: its settings and its StandInContainers. */
package org.ow2.petals.tools.jmx.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDomain {

	final List<StandInContainer> containers = new CopyOnWriteArrayList<StandInContainer>();

	private final Map<String, String> settings = new HashMap<String, String>();

	public StandInDomain(String name, String mode, String multicastIp, int multicastPort) {
		settings.put("domainName", name);
		settings.put("domainMode", mode);
		settings.put("multicastIp", multicastIp);
		settings.put("multicastPort", String.valueOf(multicastPort));
	}

	Set<Map<String, String>> configuration() {
		Set<Map<String, String>> result = new HashSet<Map<String, String>>();
		result.add(new HashMap<String, String>(settings));
		for (StandInContainer container : containers) {
			result.add(container.configuration());
		}
		return result;
	}
}
