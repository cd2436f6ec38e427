/*
 * Builds the dependency graph for a component runtime from an Android Context, and lists the
 * registrar class names declared in the manifest metadata of the ML Kit discovery service.
 * createRuntime wires factories, wrappers and combiners into shared singleton providers stored on
 * a ComponentRuntime. discoverRegistrars turns each matching metadata key into a
 * ComponentRegistrarRef. Both methods read the context field, which must be set before either is
 * called; the no-argument constructor leaves it null.
 */
package app.components;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.util.Log;

import com.google.mlkit.common.internal.MlKitComponentDiscoveryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import factories.ProviderFactoryA;
import factories.ProviderFactoryE;
import factories.ProviderFactoryF;
import combine.ProviderCombiner;
import combine.ProviderMapper;
import provider.SingletonProvider;
import registrar.ComponentRegistrarRef;
import registrar.ContextHolder;
import ids.ProviderIdFactory;
import runtime.ComponentRegistry;
import runtime.ComponentRuntime;
import di.ProviderSingleton;
import wrap.ProviderWrapper;
import sets.ComponentSet;

public final class ComponentDiscoverer {
    /**
     * Shared by both methods and read by ContextProvider and ConfigProvider through their owner
     * field; it is public and mutable, so it can be assigned after construction.
     */
    public Context context;

    public ComponentDiscoverer(Context context) {
        this.context = context;
    }

    /**
     * Throws IllegalStateException when no context is set. Otherwise each step feeds on providers
     * built before it, so reordering lines can pass a still-null field into a constructor.
     */
    public ComponentRuntime createRuntime() {
        Context context = this.context;
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        } else {
            ComponentRuntime componentRuntime = new ComponentRuntime();
            componentRuntime.registry = ProviderSingleton.of(ComponentRegistry.INSTANCE);
            ContextHolder contextHolder = new ContextHolder(context, 3);
            // Must be stored here, before the wrapper below reads componentRuntime.contextHolder
            // back out of the runtime.
            componentRuntime.contextHolder = contextHolder;
            ProviderFactoryA contextFactory = new ProviderFactoryA(contextHolder, 26);
            componentRuntime.componentProvider = ProviderSingleton.of(
                    new ProviderFactoryE(14, contextHolder, contextFactory)
            );
            ProviderWrapper innerWrapper = new ProviderWrapper(componentRuntime.contextHolder, 6);
            // This one singleton fills the registrar slot, the auxiliary slot and several combiner
            // and mapper slots, so every consumer shares one instance instead of each building its
            // own.
            SingletonProvider singleton = ProviderSingleton.of(new ProviderWrapper(innerWrapper, 5));
            componentRuntime.registrarProvider = singleton;
            ProviderIdFactory idFactory = new ProviderIdFactory(26);
            ContextHolder holder = componentRuntime.contextHolder;
            ProviderCombiner combiner = new ProviderCombiner(holder, singleton, idFactory, 21, false);
            SingletonProvider registry = componentRuntime.registry;
            SingletonProvider componentProvider = componentRuntime.componentProvider;
            ProviderFactoryF registrarSets = new ProviderFactoryF(registry, componentProvider, combiner, singleton, singleton, 5);
            // The set is filled field by field rather than through a constructor, reusing the
            // holder, providers and combiner built above so it sees the same instances as the
            // runtime.
            ComponentSet componentSet = new ComponentSet();
            componentSet.contextHolder = holder;
            componentSet.componentProvider = componentProvider;
            componentSet.registrarProvider = singleton;
            componentSet.combiner = combiner;
            componentSet.registryProvider = registry;
            componentSet.auxiliaryProvider = singleton;
            ProviderMapper mapper = new ProviderMapper(registry, singleton, combiner, singleton, 13);
            // The final combiner joins the registrar sets, the component set and the mapper;
            // wrapping it in ProviderSingleton means the whole set is shared through one provider.
            componentRuntime.componentSet = ProviderSingleton.of(
                    new ProviderCombiner(registrarSets, componentSet, mapper, 19, false)
            );
            return componentRuntime;
        }
    }

    /**
     * Returns a fresh mutable list on every call. It is empty when there is no package manager, no
     * service info or no metadata, or when the package is not found; those cases are logged as
     * warnings, not thrown.
     */
    public ArrayList discoverRegistrars() {
        ArrayList registrars = new ArrayList<>();
        Context context = this.context;
        BaseBundle metaData = null;

        // Registrar names are read from the discovery service's metadata
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.");
            } else {
                ComponentName componentName = new ComponentName(context, MlKitComponentDiscoveryService.class);
                // Without GET_META_DATA, serviceInfo.metaData is null and no registrars are found.
                ServiceInfo serviceInfo = pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
                if (serviceInfo == null) {
                    Log.w("ComponentDiscovery", MlKitComponentDiscoveryService.class + " has no service info.");
                } else {
                    metaData = serviceInfo.metaData;
                }
            }
        } catch (PackageManager.NameNotFoundException unused) {
            Log.w("ComponentDiscovery", "Application info not found.");
        }

        List collection;
        if (metaData == null) {
            Log.w("ComponentDiscovery", "Could not retrieve metadata, returning empty list of registrars.");
            collection = Collections.EMPTY_LIST;
        } else {
            ArrayList registrarNames = new ArrayList<>();
            collection = registrarNames;
            for (String key : metaData.keySet()) {
                // Both conditions must hold: the value must equal the registrar marker string, and
                // the key must carry the prefix. For example, key
                // com.google.firebase.components:a.b.MyRegistrar with that value yields
                // a.b.MyRegistrar, because substring(31) drops exactly the 31-character prefix.
                if ("com.google.firebase.components.ComponentRegistrar".equals(metaData.get(key))
                        && key.startsWith("com.google.firebase.components:")) {
                    registrarNames.add(key.substring(31));
                }
            }
        }

        // Names come from a Bundle key set, so the order of registrars follows that set and is not
        // guaranteed to match the declaration order.
        for (String name : (List<String>) collection) {
            registrars.add(new ComponentRegistrarRef(name));
        }
        return registrars;
    }

    /**
     * Leaves context null, so createRuntime throws and discoverRegistrars fails until the field is
     * assigned.
     */
    public ComponentDiscoverer() {}
}
