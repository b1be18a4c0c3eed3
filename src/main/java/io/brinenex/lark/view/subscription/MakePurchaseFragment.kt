/*
 * Shows the subscription purchase screen: a list of purchasable items from the billing view model,
 * under a header whose text depends on premium status. onViewCreated sets up an adapter whose item
 * clicks start the purchase flow. It then observes billing state and item details for the lifetime
 * of the view. The binding exists only between onCreateView and onDestroyView, so every binding!!
 * access must happen in that window.
 */
package io.brinenex.lark.view.subscription

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.viewmodel.BillingViewModel
import io.brinenex.lark.billing.billingrepo.localdb.AugmentedSkuDetails
import io.brinenex.lark.billing.billingrepo.localdb.BillingState
import io.brinenex.lark.billing.localdb.LocalBillingDb
import databinding.FragmentMakePurchaseBinding
import io.brinenex.lark.R
import purchase.SkuDetailsAdapter

class MakePurchaseFragment: Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not hold the view
     * hierarchy after its view is destroyed.
     */
    private var binding: FragmentMakePurchaseBinding? = null
    private val viewModel: BillingViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMakePurchaseBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Each click on a list row goes from the adapter through startPurchase to the view model.
        val skuAdapter = object : SkuDetailsAdapter() {
            override fun onSkuClick(augmentedSkuDetails: AugmentedSkuDetails) {
                startPurchase(augmentedSkuDetails)
            }
        }
        val recyclerView: RecyclerView = binding!!.subsInventory
        setupRecyclerView(recyclerView, skuAdapter)


        // Observing with viewLifecycleOwner stops callbacks after onDestroyView, so
        // showPremiumStatus runs only while binding is set; null emissions are ignored.
        viewModel.billingState.observe(viewLifecycleOwner, {
           premiumStatus -> premiumStatus?.let { showPremiumStatus(it) }
        })

        viewModel.skuDetails.observe(viewLifecycleOwner, {
            list -> list?.let { skuAdapter.submitSkuList(it) }
        })

        // Without a movement method, links inside this text would not respond to taps.
        binding!!.linkText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupRecyclerView(recyclerView: RecyclerView,
                                  skuAdapter: SkuDetailsAdapter) {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = skuAdapter
    }

    /**
     * When no activity is attached, a generic string is used instead of the count from the local
     * billing database.
     */
    private fun getSubscriberCountText(): String {
        return if(activity != null) {
            LocalBillingDb.getInstance(requireActivity().application).getSubscriberCount().toString()
        } else {
            getString(R.string.several)
        }
    }

    private fun startPurchase(augmentedSkuDetails: AugmentedSkuDetails) {
        // The purchase flow is launched against the hosting activity, so the fragment must be
        // attached here.
        viewModel.launchPurchaseFlow(activity as Activity, augmentedSkuDetails)
    }

    private fun showPremiumStatus(premiumStatus: BillingState) {
        if(premiumStatus.isPremium()) {
            binding!!.premiumTitle.text = getString(R.string.premium_membership_title_active)
            binding!!.premiumDescription.text = getString(R.string.premium_membership_description_active)
        } else {
            binding!!.premiumTitle.text = getString(R.string.premium_membership_title_non_active)
            // The subscriber count is passed as a format argument to the description string.
            binding!!.premiumDescription.text = getString(R.string.premium_membership_description_non_active, getSubscriberCountText())
        }
    }
}
