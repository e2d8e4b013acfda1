package agent.task;

import android.content.Context;

import androidx.appcompat.widget.s2_2;

import policy.PolicyStore;

import assembly.PolicyAssembler;

import caching.CachedSupplier;

import factory.ModuleFactory;

import graph.DefaultModule;
import graph.DependencyGraph;

import policy.AccountHelper;
import policy.DeviceDbHolder;
import policy.PolicyBinder;

import supplier.ValueSupplier;

/**
 * A library copy (a dependency-injection component's wiring) moved out of PolicyEnforcer
 * unchanged: no job reaches it. It stays outside the build.
 */
final class PolicyEnforcerDependencyGraph {
   public Context context;

	/**
	 * Wires providers in dependency order. Each field must be set before a later constructor reads
	 * it. The same storeProvider instance is passed wherever a store provider is needed.
	 */
	public DependencyGraph createDependencyGraph() {
      Context context = this.context;
      if (context == null) {
         throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
      } else {
         DependencyGraph hgraph = new DependencyGraph();
         hgraph.baseProvider = CachedSupplier.of(DefaultModule.INSTANCE);
         androidx.appcompat.widget.TargetHolder dagger_module_1 = new androidx.appcompat.widget.TargetHolder(context, 12);
         hgraph.contextModule = dagger_module_1;
         ModuleFactory hKitModule = new ModuleFactory(dagger_module_1, 0);
         AccountHelper helper = new AccountHelper();
         helper.contextModule = dagger_module_1;
         helper.moduleFactory = hKitModule;
         hgraph.helperProvider = CachedSupplier.of(helper);
         hgraph.storeFactory = new ModuleFactory(hgraph.contextModule, 2);
         ValueSupplier provider = CachedSupplier.of(new ModuleFactory(hgraph.contextModule, 1));
         ValueSupplier provider2 = CachedSupplier.of(new DeviceDbHolder(hgraph.storeFactory, provider));
         hgraph.storeProvider = provider2;
         androidx.appcompat.widget.HeartbeatManager dagger_module_3 = new androidx.appcompat.widget.HeartbeatManager(16);
         PolicyStore hpolicyModule = new PolicyStore(hgraph.contextModule, hgraph.storeProvider, dagger_module_3, 12);
         PolicyAssembler byodpolicy = new PolicyAssembler(hgraph.baseProvider, hgraph.helperProvider, hpolicyModule, hgraph.storeProvider, hgraph.storeProvider);
         s2_2 samsungKnoxManager = new s2_2();
         samsungKnoxManager.c = hgraph.contextModule;
         samsungKnoxManager.d = hgraph.helperProvider;
         samsungKnoxManager.e = hgraph.storeProvider;
         samsungKnoxManager.f = hpolicyModule;
         samsungKnoxManager.g = hgraph.baseProvider;
         samsungKnoxManager.h = hgraph.storeProvider;
         samsungKnoxManager.i = hgraph.storeProvider;
         PolicyBinder knoxSdkPolicy = new PolicyBinder();
         knoxSdkPolicy.baseProvider = hgraph.baseProvider;
         knoxSdkPolicy.storeProvider = hgraph.storeProvider;
         knoxSdkPolicy.policyStore = hpolicyModule;
         knoxSdkPolicy.secondStoreProvider = hgraph.storeProvider;
         PolicyStore mspolicy = new PolicyStore(byodpolicy, samsungKnoxManager, knoxSdkPolicy, 11);
         hgraph.policyProvider = CachedSupplier.of(mspolicy);
         return hgraph;
      }
   }
}
