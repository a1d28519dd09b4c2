package nl.dorvolio.zorgttp.pvm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;

import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Loads a route configuration (a Spring bean file) with the user's settings (pvg.properties) as
 * <code>${...}</code> placeholders. The route configuration can refer to this configurer as
 * <code>contextConfigurer</code> and to the settings as <code>propertiesUtil</code>.
 */
public class PVMRunnerContextConfigurer {
	private final List<PropertiesChangedListener> listeners = new ArrayList<PropertiesChangedListener>();
	private final PropertiesUtil propertiesUtil;

	public PVMRunnerContextConfigurer(File pvgPropertiesFile) {
		this.propertiesUtil = new PropertiesUtil(pvgPropertiesFile);
	}

	public FileSystemXmlApplicationContext load(String routeConfig) throws IOException {
		Properties properties = propertiesUtil.createPvgProperties(null);
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext();
		// An absolute file: location, so a relative route path resolves against the working
		// directory.
		context.setConfigLocation("file:" + new File(routeConfig).getAbsolutePath());
		// Added first, so a setting in pvg.properties wins over a system property or environment
		// variable with the same name.
		context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("pvg", properties));
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setEnvironment(context.getEnvironment());
		// Resolves ${...} in the route from the environment, and so from pvg.properties first.
		context.addBeanFactoryPostProcessor(placeholders);
		// Registered before refresh, so both singletons exist before any route bean is created and
		// can be injected into it.
		context.addBeanFactoryPostProcessor(factory -> {
			factory.registerSingleton("contextConfigurer", this);
			factory.registerSingleton("propertiesUtil", propertiesUtil);
		});
		context.refresh();
		// Runs after refresh, so listeners that route beans bind during refresh are told. A
		// listener bound later is not told until the next load.
		notifyListeners();
		return context;
	}

	/**
	 * Registers a listener that is told the settings once the route is loaded.
	 */
	public void bindPropertyChangeListener(PropertiesChangedListener listener) {
		listeners.add(listener);
	}

	private void notifyListeners() {
		for (PropertiesChangedListener listener : listeners) {
			listener.notifyNewProperties(propertiesUtil.getPvgProperties());
		}
	}
}
