package app.billing.viewmodel;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.billing.repository.BillingRepository;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.brinenex.lark.billing.billingrepo.localdb.AugmentedSkuDetails;
import io.brinenex.lark.billing.billingrepo.localdb.BillingState;

import java.util.List;

import kotlinx.coroutines.g0;
import kotlinx.coroutines.h0;
import kotlinx.coroutines.n1;
import kotlinx.coroutines.s0;

public final class BillingViewModel extends AndroidViewModel {

    private final LiveData<BillingState> billingState;
    private final LiveData<List<AugmentedSkuDetails>> skuDetails;
    private final BillingRepository repository;
    private final g0 scope;


    public BillingViewModel(Application application) {
        super(application);

        scope = h0.a(n1.a(null, 1, null).plus(s0.c()));

        repository = BillingRepository.Companion.getInstance(application);
        repository.initialize();

        billingState = repository.getPremiumLiveData();
        skuDetails = repository.getAugmentedSkuDetailsLiveData();
    }

    public final LiveData<BillingState> getBillingState() {
        return this.billingState;
    }

    public final LiveData<List<AugmentedSkuDetails>> getSkuDetails() {
        return this.skuDetails;
    }

    public final void launchPurchaseFlow(
            Activity activity,
            AugmentedSkuDetails augmentedSkuDetails
    ) {
        repository.launchBillingFlow(activity, augmentedSkuDetails);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        repository.endConnections();
        // Cancels the job of the view model's coroutine scope
        n1.a(scope.e(), null, 1, null);
    }

    static {
        new Companion((DefaultConstructorMarker) null);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
