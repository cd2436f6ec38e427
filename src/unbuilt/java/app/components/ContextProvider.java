/*
 * Supplies the owner's context for kind 0. For any other kind it creates a PlayCoreHelper from
 * that context and passes it through ContactMapper.check before returning it.
 */
package app.components;

import util.ContactMapper;
import playcore.Provider;

public final class ContextProvider implements Provider {
    public final int kind;
    public final ComponentDiscoverer owner;

    public ContextProvider(ComponentDiscoverer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return this.owner.context;
            default:
                PlayCoreHelper helper = PlayCoreHelper.create(this.owner.context);
                ContactMapper.check(helper);
                return helper;
        }
    }
}
