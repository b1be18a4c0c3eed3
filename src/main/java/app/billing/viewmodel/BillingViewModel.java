/*
 * Exposes billing state and SKU details to the UI as LiveData taken from a repository, and
 * forwards purchase requests to that repository. The constructor obtains the repository,
 * initializes it, and only then reads its two LiveData objects. onCleared ends the repository
 * connection and cancels the coroutine scope's job.
 */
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

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class BillingViewModel extends AndroidViewModel {

    private final LiveData<BillingState> billingState;
    private final LiveData<List<AugmentedSkuDetails>> skuDetails;
    private final BillingRepository repository;
    private final CoroutineScope scope;


    public BillingViewModel(Application application) {
        super(application);

        // The scope gets its own Job on the main dispatcher, so cancelling that Job in onCleared
        // cancels every coroutine launched in this scope.
        scope = CoroutineScopeKt.CoroutineScope(JobKt.Job((Job) null).plus(Dispatchers.getMain()));

        repository = BillingRepository.Factory.obtain(application);
        repository.initialize();

        // The fields keep the repository's own LiveData references, so observers of the getters
        // see whatever the repository posts.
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
        // The repository connection is ended before the scope's job is cancelled.
        repository.endConnection();
        // Cancels the job of the view model's coroutine scope
        JobKt.cancel(scope.getCoroutineContext(), (CancellationException) null);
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
