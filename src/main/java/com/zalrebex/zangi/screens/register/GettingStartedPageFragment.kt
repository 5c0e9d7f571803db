/*
 * Shows one getting-started page and always hides its learn-more link. The page's layout is chosen
 * from a page index kept in the fragment's arguments.
 */
package com.zalrebex.zangi.screens.register

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bibimessenger.bibi.R

class GettingStartedPageFragment : Fragment() {

    /** Kept in the arguments, so a page that the system recreates shows its own layout. */
    private val pageNumber get() = arguments?.getInt("pageNumber") ?: 0
    lateinit private var learnMoreButton: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Indices 0 to 3 pick a layout; any other value gives 0, which is not a layout resource,
        // so inflation fails.
        val resourceId = when (pageNumber) {
            0 -> R.layout.getting_started_first_page
            1 -> R.layout.getting_started_second_page
            2 -> R.layout.getting_started_third_page
            3 -> R.layout.getting_started_fourth_page
            else -> 0
        }

        val view = inflater.inflate(
                resourceId,
                container, false)
        // Every page layout must contain learn_more_button, otherwise assigning the missing view
        // to this lateinit field throws.
        learnMoreButton = view.findViewById(R.id.learn_more_button)
        learnMoreButton.visibility = View.GONE
        return view
    }

    private fun setPageNumber(number: Int) {
        // Arguments can only be set before the fragment is added, and newInstance does this right
        // after construction.
        arguments = Bundle().apply { putInt("pageNumber", number) }
    }

    companion object {

        fun newInstance(page: Int): GettingStartedPageFragment {
            return GettingStartedPageFragment().apply {
                setPageNumber(page)
            }
        }
    }
}
