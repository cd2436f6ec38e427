/*
 * Builds objects on demand through a single get() that switches on a kind fixed at construction:
 * some kinds derive a value from the delegate's result, and the rest forward to the delegate. The
 * two constructors taking a ComponentDiscoverer assemble whole provider graphs and store only the
 * graph's root in delegate, so get() on those objects (kinds 2 and 4) takes the forwarding branch.
 * Kind 7 objects are empty placeholders that the kind 4 constructor fills after building both ends
 * of a dependency cycle, which is why delegate is mutable.
 */
package app.components;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import localtesting.ConfigElementHandler;
import localtesting.LocalTestingConfig;
import localtesting.LocalTestingParser;
import logging.ConfigLogger;
import binding.ProviderBinder;
import util.ContactMapper;
import assetpacks.ServiceBinder;
import assetpacks.ServiceConstants;
import assetpacks.ServiceSupplier;
import assetpacks.ServiceWrapper;
import assetpacks.SplitInstallServiceImpl;
import assetpacks.SplitInstallServiceStub;
import assetpacks.SplitInstallSession;
import archive.ArchiveHelper;
import playcore.Provider;
import playcore.Providers;
import factories.ProviderFactoryE;
import factories.ProviderFactoryF;
import combine.ProviderMapper;
import aggregate.ProviderAggregator;
import wrap.ProviderWrapper;

/**
 * The provider is chosen by kind. Kind 0 reads the local testing config, 1 returns the session,
 * and 3, 5 and 6 build objects from the delegate's value. Every other kind forwards to the
 * delegate.
 */
public final class ComponentFactory implements Provider {
    /**
     * Selects the branch in get(). Kinds 2, 4 and 7, and any number without its own case, all take
     * the forwarding branch.
     */
    public final int kind;
    /**
     * Kind 7 sets this after construction, and the graph-building constructors set it to their
     * root provider.
     */
    public Provider delegate;

    /**
     * Kind 7 starts with no delegate. It is a placeholder that breaks a dependency cycle, and its
     * delegate must be set exactly once before get() is first called.
     */
    public ComponentFactory() {
        this.kind = 7;
    }

    @Override
    public Object get() {
        // Both fields are read once, so the switch works on one consistent delegate for the whole
        // call.
        int kind = this.kind;
        Provider delegate = this.delegate;
        switch (kind) {
            case 0: {
                // Kind 0 expects the delegate to yield a File or null. In the kind 2 graph this is
                // the testing-directory provider.
                File file = (File) delegate.get();
                LocalTestingConfig config;
                // No testing directory yields null. A directory without the file yields DEFAULT.
                if (file == null) {
                    config = null;
                } else {
                    ConfigLogger logger = LocalTestingParser.LOGGER;
                    File configFile = new File(file, "local_testing_config.xml");
                    if (!configFile.exists()) {
                        config = LocalTestingConfig.DEFAULT;
                    } else {
                        try {
                            // A FileNotFoundException from opening the file is an IOException, so
                            // a file that vanishes after the exists() check also ends in DEFAULT.
                            Reader fileReader = new FileReader(configFile);
                            try {
                                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                                parser.setInput(fileReader);
                                LocalTestingParser localTestingParser = new LocalTestingParser(parser);
                                // Parsing starts at the root element "local-testing-config". The
                                // handled elements are recorded into the parser's builder, which
                                // build() then turns into the config.
                                localTestingParser.readElement("local-testing-config", new ConfigElementHandler(localTestingParser, 0));
                                config = localTestingParser.builder.build();
                            } catch (Throwable th) {
                                try {
                                    fileReader.close();
                                } catch (Throwable th2) {
                                }
                                throw th;
                            }
                            // A failing close on the success path is also an IOException. It
                            // likewise falls back to DEFAULT and discards the parsed config.
                            fileReader.close();
                        } catch (IOException | XmlPullParserException | RuntimeException e) {
                            // e.getMessage() can be null, and the log then shows "null" for the
                            // error.
                            LocalTestingParser.LOGGER.log("%s can not be parsed, using default. Error: %s", "local_testing_config.xml", e.getMessage());
                            config = LocalTestingConfig.DEFAULT;
                        }
                    }
                }
                return config;
            }
            case 1: {
                // In the kind 2 graph this delegate is the combined session provider, so the
                // session passes through the check unchanged.
                TestingSession testingSession = (TestingSession) delegate.get();
                ContactMapper.check(testingSession);
                return testingSession;
            }
            case 3: {
                Context context = (Context) delegate.get();
                // A new PackageContextProvider is built on every call. Both graphs wrap kind 3 in
                // Providers.singleton so that one instance is shared.
                return new PackageContextProvider(context);
            }
            case 5: {
                // A delegate value that is not a SplitInstallSession fails here with a
                // ClassCastException. In the kind 4 graph the delegate is factoryProvider.
                Object session = delegate.get();
                return new SplitInstallServiceImpl((SplitInstallSession) session);
            }
            case 6: {
                Object session = delegate.get();
                return new SplitInstallServiceStub((SplitInstallSession) session);
            }
            default:
                // a delegate set later, after construction
                if (delegate == null) {
                    throw new IllegalStateException();
                }
                return delegate.get();
        }
    }

    /**
     * Neither argument is checked. An unknown kind forwards to the delegate, and a null delegate
     * fails only when get() is called.
     */
    public ComponentFactory(Provider delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Kind 2 wires the session graph. ConfigProvider kinds 0, 1 and 2 give the testing directory,
     * the SessionManager and the AppInfoProvider.
     */
    public ComponentFactory(ComponentDiscoverer componentDiscoverer) {
        this.kind = 2;
        // This is left unwrapped because it only returns the discoverer's context on each call.
        ContextProvider contextProvider = new ContextProvider(componentDiscoverer, 0);
        Provider sessionManager = Providers.singleton(new ConfigProvider(contextProvider, 1));
        Provider helper = Providers.singleton(new ContextProvider(componentDiscoverer, 1));
        Provider packageContext = Providers.singleton(new ComponentFactory(contextProvider, 3));
        Provider appInfo = Providers.singleton(new ConfigProvider(contextProvider, 2));
        // This joins the session manager, helper, package context and app info providers, and its
        // result feeds the combiner below.
        Provider joined = Providers.singleton(new ProviderJoiner(sessionManager, helper, packageContext, appInfo, 0));
        Provider testingDir = Providers.singleton(new ConfigProvider(contextProvider, 0));
        // This is not wrapped in Providers.singleton, so each get() on this object reads and
        // parses the config file again.
        ComponentFactory testingConfig = new ComponentFactory(testingDir, 0);
        Provider mapped = Providers.singleton(new ProviderMapper(contextProvider, testingDir, packageContext, testingConfig, 2));
        Provider combined = Providers.singleton(new ProviderCombiner2(joined, mapped, testingDir, 0));
        // A kind 1 factory over the combined provider, so get() on this object returns the session
        // that combined yields, after the check.
        this.delegate = Providers.singleton(new ComponentFactory(combined, 1));
    }

    /**
     * The byte only selects this overload, and its value is never read. Kind 4.
     */
    public ComponentFactory(ComponentDiscoverer componentDiscoverer, byte marker) {
        this.kind = 4;
        // Every provider in this graph that needs the discoverer reaches it through this one
        // wrapper.
        ProviderWrapper discovererWrapper = new ProviderWrapper(componentDiscoverer, 19);
        Provider serviceSupplier = Providers.singleton(new ServiceSupplier(discovererWrapper, 1));
        Provider factoryProvider = Providers.singleton(new ProviderFactoryE(26, discovererWrapper, serviceSupplier));
        Provider sharedProvider = Providers.singleton(ServiceConstants.SHARED_PROVIDER);
        Provider archiveProvider = Providers.singleton(ArchiveHelper.INSTANCE);
        Provider combinedProvider = Providers.singleton(new ProviderCombiner2(factoryProvider, serviceSupplier, archiveProvider, 1));
        Provider serviceWrapper = Providers.singleton(new ServiceWrapper(discovererWrapper, sharedProvider, combinedProvider, 0));
        Provider secondarySupplier = Providers.singleton(new ServiceSupplier(discovererWrapper, 2));
        // These placeholders are handed to providers built below before their own targets exist.
        // Each is filled once both ends of its cycle are built.
        ComponentFactory pendingFactory = new ComponentFactory();
        // pendingFactory is already passed to mappedProvider and several later providers while its
        // delegate is still null. This works only because no get() runs before it is filled.
        Provider supportProvider = Providers.singleton(ServiceConstants.SUPPORT_PROVIDER);
        Provider mappedProvider = Providers.singleton(
                new ProviderMapper(factoryProvider, pendingFactory, sharedProvider, supportProvider, 16)
        );
        // The second placeholder. Its target, outerAggregate, needs linkedProvider, and
        // linkedProvider takes this placeholder.
        ComponentFactory pendingAggregate = new ComponentFactory();
        Provider linkedProvider = Providers.singleton(
                new ProviderFactoryF(factoryProvider, pendingFactory, pendingAggregate, sharedProvider, combinedProvider, 7)
        );
        // Kinds 6 and 5 over the same factoryProvider build the stub and the implementation from
        // one session value.
        Provider serviceStub = Providers.singleton(new ComponentFactory(factoryProvider, 6));
        Provider serviceImpl = Providers.singleton(new ComponentFactory(factoryProvider, 5));
        Provider boundProvider = Providers.singleton(
                new ProviderBinder(factoryProvider, pendingFactory, mappedProvider, supportProvider, sharedProvider,
                        archiveProvider, combinedProvider, 8)
        );
        Provider pairedProvider = Providers.singleton(new ProviderFactoryE(28, factoryProvider, pendingFactory));
        Provider extendedProvider = Providers.singleton(
                new ProviderFactoryF(factoryProvider, pendingFactory, mappedProvider, supportProvider, sharedProvider, 8)
        );
        Provider wrappedFactory = Providers.singleton(new ProviderWrapper(pendingFactory, 17));
        Provider joinedProvider = Providers.singleton(
                new ProviderJoiner(mappedProvider, factoryProvider, wrappedFactory, archiveProvider, 1)
        );
        Provider aggregatedProvider = Providers.singleton(
                new ProviderAggregator(
                        mappedProvider, pendingFactory, linkedProvider, serviceStub, serviceImpl, boundProvider,
                        pairedProvider, extendedProvider, joinedProvider, 2
                )
        );
        Provider baseProvider = Providers.singleton(ServiceConstants.BASE_PROVIDER);
        Provider extraProvider = Providers.singleton(ServiceConstants.EXTRA_PROVIDER);
        // This takes pendingFactory while it is still empty, and this aggregate becomes
        // pendingAggregate's target.
        Provider outerAggregate = Providers.singleton(
                new ProviderAggregator(
                        discovererWrapper,
                        mappedProvider,
                        aggregatedProvider,
                        pendingFactory,
                        sharedProvider,
                        baseProvider,
                        supportProvider,
                        extraProvider,
                        combinedProvider,
                        1
                )
        );
        // Guards against assigning a placeholder twice.
        if (pendingAggregate.delegate != null) {
            throw new IllegalStateException();
        }
        // Once this is set, pendingAggregate forwards to outerAggregate.
        pendingAggregate.delegate = outerAggregate;
        Provider serviceBinding = Providers.singleton(
                new ProviderBinder(
                        secondarySupplier,
                        pendingAggregate,
                        sharedProvider,
                        discovererWrapper,
                        serviceSupplier,
                        supportProvider,
                        combinedProvider,
                        7
                )
        );
        // This is pendingFactory's target. Through serviceBinding it depends on pendingAggregate,
        // so it can only be built after pendingAggregate is filled.
        Provider wrappedService = Providers.singleton(new ServiceWrapper(discovererWrapper, serviceWrapper, serviceBinding, 1));
        // pendingFactory is filled last because its target, through serviceBinding, itself takes
        // pendingAggregate.
        if (pendingFactory.delegate != null) {
            throw new IllegalStateException();
        }
        // With both placeholders filled, the cycle pendingFactory, wrappedService, serviceBinding,
        // pendingAggregate, outerAggregate and back to pendingFactory is closed.
        pendingFactory.delegate = wrappedService;
        // A kind 3 factory builds the PackageContextProvider from the value the discoverer wrapper
        // yields.
        Provider contextFactory = Providers.singleton(new ComponentFactory(discovererWrapper, 3));
        Provider serviceBinder = Providers.singleton(
                new ServiceBinder(
                        factoryProvider,
                        pendingFactory,
                        pendingAggregate,
                        contextFactory,
                        mappedProvider,
                        sharedProvider,
                        baseProvider,
                        supportProvider,
                        archiveProvider,
                        combinedProvider
                )
        );
        Provider primarySupplier = Providers.singleton(new ServiceSupplier(discovererWrapper, 0));
        // This becomes the root of the graph, and get() on a kind 4 object forwards here.
        this.delegate = Providers.singleton(
                new ProviderMapper(discovererWrapper, factoryProvider, serviceBinder, primarySupplier, 15)
        );
    }
}
