package com.apps.hindi.economy

import android.graphics.PorterDuff
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.apps.hindi.economy.data.CategoryData
import com.apps.hindi.economy.delegates.LaunchBookDelegate
import com.apps.hindi.economy.delegates.LaunchPromoDelegate
import com.apps.hindi.economy.view.CategoryFragment

/**
 * The promoted apps: the store's "Our Games" category, whose fragment lists the promo feed.
 * Tapping an app opens its store page.
 */
class PromotionalActivity : AppCompatActivity(), LaunchBookDelegate, LaunchPromoDelegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotional)

        val accentColor = ContextCompat.getColor(this, R.color.colorAccent)
        val toolbar = findViewById<Toolbar>(R.id.promotional_toolbar)
        toolbar.title = getString(R.string.promotional_title)
        toolbar.setTitleTextColor(accentColor)
        val navIcon = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        navIcon?.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        toolbar.navigationIcon = navIcon
        toolbar.setNavigationOnClickListener { finish() }

        // A recreated activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            val app = application as ReaderApplication
            val index = app.storeData.categories.indexOfFirst { it.title == "Our Games" }
            supportFragmentManager.beginTransaction()
                .replace(R.id.promotional_container, CategoryFragment.newInstance(index))
                .commit()
        }
    }

    /** The promo feed holds no books. */
    override fun bookClicked(category: CategoryData, position: Int) {}

    override fun promoClicked(appId: String) {
        openPlayStore(this, appId)
    }
}
