/*
 * Shows the subscription screen: a title that reflects whether the user is premium, a list of
 * purchasable SKUs, and a text with clickable links. onViewCreated builds the list adapter, gets a
 * BillingViewModel, and observes its billingState and skuDetails LiveData, both tied to the view's
 * lifecycle. New SKU lists pass through SkuListObserver into the adapter. A tapped SKU comes back
 * through SkuItemClickHandler to startPurchaseFlow, which hands it to the view model.
 * billingViewModel is only assigned in onViewCreated, after the adapter is attached to the
 * recycler.
 */
package io.brinenex.lark.activities.subscription

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.viewmodel.BillingViewModel
import io.brinenex.lark.R
import io.brinenex.lark.billing.billingrepo.localdb.AugmentedSkuDetails
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import purchase.SkuDetailsAdapter

class MakePurchaseFragment : Fragment() {

    private lateinit var billingViewModel: BillingViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_make_purchase, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupRecycler(recycler: RecyclerView, adapter: SkuDetailsAdapter) {
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
    }

    private fun startPurchaseFlow(root: View, skuDetails: AugmentedSkuDetails) {
        // activity as Activity throws if the fragment is not attached to an activity at the time
        // of the click.
        billingViewModel.launchPurchaseFlow(activity as Activity, skuDetails)
    }

    private fun updatePremiumStatus(premiumStatus: BillingState) {
        // Only called from the billingState observer, which runs while the view lifecycle is
        // active, so view and context are present there.
        val display = view!!.findViewById<AppCompatTextView>(R.id.premium_title)
        if (premiumStatus.isPremium()) {
            display.text = getString(R.string.subscription_active)
            display.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.colorAccent
                )
            )
        } else {
            display.text = getString(R.string.subscription_inactive)
            display.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.textDisabledHint
                )
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //  Connect SKU list to its recycler/adapter/layout-view
        val itemClickHandler = SkuItemClickHandler(view)
        setupRecycler(view.findViewById(R.id.subs_inventory), itemClickHandler)

        //  Create the ViewModel and set up a listener for its LiveData notifications
        billingViewModel = ViewModelProvider(this).get(BillingViewModel::class.java)

        billingViewModel.billingState.observe(
            this.viewLifecycleOwner,
            androidx.lifecycle.Observer {
                // A null state leaves the title as it was.
                if (it != null) updatePremiumStatus(it)
            }
        )

        val skuListObserver = SkuListObserver(itemClickHandler)
        billingViewModel.skuDetails.observe(viewLifecycleOwner, skuListObserver)
        val linkText: AppCompatTextView = view.findViewById(R.id.link_text)
        // Without LinkMovementMethod, links in this text would show but not respond to taps.
        linkText.movementMethod = LinkMovementMethod.getInstance()
    }

    private class SkuListObserver(val handler: SkuItemClickHandler) :
        Observer<List<AugmentedSkuDetails>?> {
        override fun onChanged(t: List<AugmentedSkuDetails>?) = onSkusChanged(t)

        /**
         * A null list is ignored, so the adapter keeps the last list it received.
         */
        fun onSkusChanged(list: List<AugmentedSkuDetails>?) {
            if (list != null) {
                handler.submitList(list)
            }
        }
    }

    /**
     * Inner so it can call the fragment's startPurchaseFlow; the same object serves as both the
     * recycler's adapter and the click handler.
     */
    inner class SkuItemClickHandler(val view: View) : SkuDetailsAdapter() {
        override fun onSkuClick(item: AugmentedSkuDetails) = startPurchaseFlow(view, item)
    }
}
