/*
 * Shows one tab of the store as a list, using the category picked by tab index from the
 * application's store data. Most tabs list book previews through BookPreviewListAdapter. The tab
 * titled "Our Games" instead fetches promo JSON when online and flattens it into section-header
 * and app rows of AppDataPromo, shown by an anonymous two-view-type adapter. onCreate must run
 * before onCreateView, because it sets the category, image options and delegates that both
 * adapters read. Row clicks play a button animation, and only when it ends is the click passed to
 * the host activity's delegates.
 */
package com.apps.hindi.economy.view

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.apps.hindi.economy.R
import com.apps.hindi.economy.ReaderApplication
import com.apps.hindi.economy.data.AppData
import com.apps.hindi.economy.data.BookData
import com.apps.hindi.economy.data.CategoryData
import com.apps.hindi.economy.data.PagerData
import com.apps.hindi.economy.delegates.LaunchBookDelegate
import com.apps.hindi.economy.delegates.LaunchPromoDelegate
import com.apps.hindi.economy.dialog.LoadingDialog
import com.apps.hindi.economy.dpToPixel
import com.apps.hindi.economy.httpGetJSON
import com.apps.hindi.economy.showImage
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import org.json.JSONObject

/**
 * The host activity must implement both LaunchBookDelegate and LaunchPromoDelegate, since onCreate
 * casts it to each.
 */
class CategoryFragment: Fragment(){

    /**
     * Resolved on first access, so it may only be read while the fragment is attached to an
     * activity.
     */
    private val app: ReaderApplication by lazy {
        activity?.application!! as ReaderApplication
    }

    /**
     * Index into app.storeData.categories; tab 0 is also the only tab whose book rows show the
     * read-now label.
     */
    private var tabIndex = 0
    private var category: CategoryData = CategoryData()
    /**
     * Stays null until onCreate, and the book adapter skips binding while it is null.
     */
    private var imageOptions: DisplayImageOptions? = null
    /**
     * True when either ad-removal flag is set in onCreate, or after hideRemoveAdBanner runs on a
     * created view.
     */
    var hideAdBanner = false
    private val imageLoader: ImageLoader = ImageLoader.getInstance()

    companion object {
        // The index goes both into the field and into the arguments under "INDEX", so onCreate
        // reads the same value after the system recreates the fragment.
        fun newInstance(tabIndex: Int) =  CategoryFragment().apply {
            this.tabIndex = tabIndex
            val args = Bundle()
            args.putInt("INDEX", tabIndex)
            arguments = args
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        // A fragment recreated by the system has only its arguments, so the index is read there.
        arguments?.let { tabIndex = it.getInt("INDEX") }
        // tabIndex must be a valid position in the categories list, or this throws.
        category = app.storeData.categories[tabIndex]
        // ImageLoader is a process-wide singleton, so only the first fragment initialises it and
        // later ones reuse that configuration.
        if(!imageLoader.isInited){
            imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())
        }
        // The first entry decides the failure image for the whole tab, so the category must hold
        // at least one entry. For example, a tab that starts with AppData shows no_app for every
        // image that fails to load.
        val isAppPage = category.pageData[0] is AppData
        imageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageOnFail(if (isAppPage) R.drawable.no_app else R.drawable.no_image)
            .build()
        hideAdBanner = app.adsRemovedBannerPref  || app.adsRemoved
        // Both casts run here, so a host missing either interface fails when the fragment is
        // created, not on the first click.
        delegateBook = activity as LaunchBookDelegate
        delegateAppPromo = activity as LaunchPromoDelegate
    }

    override fun onCreateView(inflater: LayoutInflater,  container: ViewGroup?,  savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_category, container, false)
        val listView: RecyclerView = rootView.findViewById(R.id.fragment_category_home_list)
        val title = app.storeData.categories[tabIndex].title
        // The title is compared exactly, so any other title, even one differing only in case,
        // falls through to the book list.
        if("Our Games" == title){
            if(app.isDeviceOnline()){
                val dialog = LoadingDialog(activity as Activity)
                dialog.show()
                dialog.setDialog(getString(R.string.please_wait_message), getString(R.string.check_new_books_message))
                // Posting defers the fetch to a later main-thread pass, so the loading dialog is
                // already up and this method has returned the view.
                Handler(Looper.getMainLooper()).post {
                    // A fragment detached before this runs has no activity: the fetch is dropped.
                    if (activity == null) {
                        dialog.dismiss()
                        return@post
                    }
                    // The dialog is dismissed whatever the outcome. A failed request or a non-200
                    // status leaves the list without an adapter and shows no message.
                    httpGetJSON(activity as Activity, "https://cdn.reader-store.example/books/store/promo_reader_en.json") { isSuccess, statusCode, json, _ ->
                        dialog.dismiss()
                        if (isSuccess && statusCode == 200 && json!=null) {
                            // Each section adds one header row, followed by its apps. For example,
                            // section A with two apps and section B with one app give five rows:
                            // A, app, app, B, app.
                            val appDataPromos  = ArrayList<AppDataPromo>()
                            val sections = json.getJSONArray("sections")
                            for(section in 0 until sections.length()){
                                val singleSection = sections.getJSONObject(section)
                                val  appDataPromo = AppDataPromo()
                                val sectionTitle = singleSection.getString("title")
                                appDataPromo.setSection(sectionTitle)
                                appDataPromos.add(appDataPromo)
                                val sectionApps = singleSection.getJSONArray("apps")
                                for(i in 0 until sectionApps.length()){
                                    val  appDataPromoInside = AppDataPromo()
                                    val singleApp = sectionApps.getJSONObject(i)
                                    appDataPromoInside.setApp(singleApp)
                                    appDataPromos.add(appDataPromoInside)
                                }
                            }
                            populateAppListView(appDataPromos, rootView)
                        }
                    }
                }
            } else {
                // Offline, only the check-connection text is shown and the list gets no adapter.
                val checkConnection: TextView = rootView.findViewById(R.id.fragment_category_check_connection_txt)
                checkConnection.visibility = View.VISIBLE
            }

        } else{
            val checkConnection: TextView = rootView.findViewById(R.id.fragment_category_check_connection_txt)
            checkConnection.visibility = View.GONE
            // If no book delegate was set, the adapter is null and the list stays empty.
            val adapter = delegateBook?.let { BookPreviewListAdapter(it) }
            listView.adapter = adapter
        }
        return rootView
    }
    private var delegateBook: LaunchBookDelegate? = null
    var delegateAppPromo: LaunchPromoDelegate? = null

    /**
     * viewType must match the layout inflated for it. Type 1 layouts set only promoTitle, so the
     * other lateinit views stay uninitialised, and setAppData touches them only for app rows.
     */
    class AppPromoViewHolder(
            rootView: View,  viewType: Int, activity: FragmentActivity,
            delegateAppPromo: LaunchPromoDelegate?, apps: List<AppDataPromo>
    ):RecyclerView.ViewHolder(rootView) {

        lateinit var promoTitle: TextView
        lateinit var promoAppIcon:ImageView
        lateinit var promoAppRating:ImageView
        lateinit var promoSubTitle: TextView
        init {
            // View type 1 is a section title row, anything else is an app row
            when (viewType) {
                1 -> {
                    promoTitle = rootView.findViewById(R.id.promoTitle)
                }

                else -> {
                    promoTitle = rootView.findViewById(R.id.fragment_promo_app_title)
                    promoSubTitle = rootView.findViewById(R.id.fragment_promo_app_subtitle)
                    promoAppRating = rootView.findViewById(R.id.fragment_promo_app_rating)
                    promoAppIcon = rootView.findViewById(R.id.fragment_promo_app_icon)
                }
            }
            // The click is passed on only when the animation ends, and header rows are ignored.
            // adapterPosition is read at that moment to index the same apps list the adapter
            // shows.
            rootView.setOnClickListener {
                val animation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) { /* Not implemented */ }
                    override fun onAnimationRepeat(animation: Animation) { /* Not implemented */ }
                    override fun onAnimationEnd(animation: Animation){
                        if (apps[adapterPosition].isApp) delegateAppPromo?.promoClicked(apps[adapterPosition].id)
                    }
                })
                rootView.startAnimation(animation)
            }
        }

        fun setAppData(appDataPromo: AppDataPromo,  activity: FragmentActivity){
            if(appDataPromo.isApp){
                promoTitle.text = appDataPromo.title
                promoSubTitle.text = appDataPromo.subTitle
                showImage(
                        activity,
                        "https://cdn.reader-store.example/promo/" + appDataPromo.img,
                        promoAppIcon
                )

                // Ratings 10 and 9 have their own drawables; any other value, including 8 or
                // lower, shows the eight drawable.
                promoAppRating.setImageResource(when (appDataPromo.rating) {
                    10 -> R.drawable.rating_ten
                    9 -> R.drawable.rating_nine
                    else -> R.drawable.rating_eight
                })

            } else{
                promoTitle.text = appDataPromo.title
            }
        }
    }
    /**
     * Runs on the UI thread because it is called from the HTTP callback. If the fragment has no
     * activity by then, nothing happens.
     */
    fun populateAppListView(apps:List<AppDataPromo>, fragmentView: View) = activity?.runOnUiThread {
        val listView: RecyclerView = fragmentView.findViewById(R.id.fragment_category_home_list)
        listView.adapter = object : RecyclerView.Adapter<AppPromoViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):AppPromoViewHolder {
                val holder: AppPromoViewHolder
                if (viewType == 1) {
                    val appPromoView = LayoutInflater.from(context).inflate(R.layout.fragment_promo_title, parent, false)
                    // Both branches build the holder the same way; only the inflated layout
                    // differs by view type.
                    holder = AppPromoViewHolder(appPromoView, viewType, activity!!, delegateAppPromo, apps)
                } else {
                    val appPromoView = LayoutInflater.from(context).inflate(R.layout.fragment_promo_app, parent, false)
                    holder = AppPromoViewHolder(appPromoView, viewType, activity!!, delegateAppPromo, apps)
                }
                return holder
            }
            override fun onBindViewHolder(holder: AppPromoViewHolder, position: Int) {
                holder.setAppData(apps[position], activity!!)
            }

            override fun getItemCount(): Int {
                return apps.size
            }
            // Returns 0 for app rows and 1 for section headers, which is the value
            // onCreateViewHolder and the holder's init branch on.
            override fun getItemViewType(position: Int): Int {
                return if (apps[position].isApp) {
                    0
                } else {
                    1
                }
            }
        }
    }

    /**
     * Holds one book row. Its click handler captures the category and delegate, so the delegate
     * receives the category together with the row position.
     */
    class BookPreviewViewHolder( rootView: View, category: CategoryData,
                                 delegate: LaunchBookDelegate,
                                 activity: FragmentActivity?
    ):RecyclerView.ViewHolder(rootView) {
        var titleTextView: TextView
        var authorTextView: TextView
        var descTextView: TextView
        var thumbnail: ImageView
        var readNowTextView : TextView

        init {
            thumbnail = rootView.findViewById(R.id.fragment_book_thumbnail_img)
            titleTextView = rootView.findViewById(R.id.fragment_book_title_txt)
            authorTextView = rootView.findViewById(R.id.fragment_book_author_txt)
            descTextView = rootView.findViewById(R.id.fragment_book_desc_txt)
            readNowTextView = rootView.findViewById(R.id.fragment_book_readNow_Txt)

            rootView.setOnClickListener {
                val animation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) { /* Not implemented */ }
                    override fun onAnimationRepeat(animation: Animation) { /* Not implemented */ }
                    override fun onAnimationEnd(animation: Animation) {
                        delegate.bookClicked(category, adapterPosition)
                    }
                })
                rootView.startAnimation(animation)
            }
        }

        fun setData(pageData: PagerData, tabIndex: Int, imageLoader: ImageLoader, imageOptions: DisplayImageOptions, activity: FragmentActivity) {
            // Only tab 0 shows the read-now label; every other tab hides it.
            readNowTextView.visibility = if(tabIndex == 0) View.VISIBLE else View.GONE
            titleTextView.text = pageData.title
            descTextView.text = pageData.desc
            // Entries that are not BookData keep this fixed author text, while BookData replaces
            // it with its own author below.
            authorTextView.text = "Ravi Anand"
            if(pageData is BookData){
                authorTextView.text = pageData.author
                // The thumbnail is looked up by book id with the options from onCreate, so a
                // failed load shows the tab's fallback drawable.
                imageLoader.displayImage("https://cdn.reader-store.example/books/store/hindi/" + pageData.id + ".png", thumbnail, imageOptions)
                // Book thumbnails are resized to 80 by 105 dp, converted to pixels for the current
                // screen.
                val param = thumbnail.layoutParams
                param.height = dpToPixel(activity, 105F)
                param.width = dpToPixel(activity, 80F)
                thumbnail.requestLayout()
            }
        }
    }
    /**
     * Inner class so that it can read the fragment's category, tabIndex, imageOptions and activity
     * directly.
     */
    private inner class BookPreviewListAdapter(val delegate: LaunchBookDelegate) : RecyclerView.Adapter<BookPreviewViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):BookPreviewViewHolder {
            val itemView = LayoutInflater.from(context).inflate(R.layout.fragment_book_view, parent, false)
            return BookPreviewViewHolder(itemView, category, delegate, activity)
        }

        override fun onBindViewHolder(holderBookPreview: BookPreviewViewHolder, position: Int) {
            // Assumes every entry in the category's pageData is a PagerData.
            val pageData = category.pageData[position] as PagerData
            val options = imageOptions
            // Binding is skipped while options are missing or the fragment is detached, so a
            // recycled row would keep its earlier content.
            if(options != null && activity !=null){
                holderBookPreview.setData(pageData, tabIndex, imageLoader, options, activity!!)
            }
        }

        override fun getItemCount(): Int {
            return category.pageData.size
        }
    }
    /**
     * Does nothing and returns null when the view is not created yet; in that case hideAdBanner is
     * not set either.
     */
    fun hideRemoveAdBanner() = view?.run {
        hideAdBanner = true
        val banner: RelativeLayout = findViewById(R.id.fragment_category_remove_ads_banner)
        banner.visibility = View.GONE
    }
    /**
     * One row of the promo list. Header rows have isApp false and use only title, while the other
     * fields keep their defaults.
     */
    class AppDataPromo{
        var isApp:Boolean = false
        var title= ""
        var subTitle = ""
        var id = ""
        var img = ""
        var rating = 10

        /**
         * Any missing key makes org.json throw JSONException, and an int rating is required.
         */
        fun setApp(appJSON:JSONObject){
            isApp = true
            title = appJSON.getString("title")
            subTitle = appJSON.getString("subtitle")
            id = appJSON.getString("id")
            img = appJSON.getString("img_url")
            rating = appJSON.getInt("rating")
        }

        /**
         * Resets isApp so that a reused object becomes a header row, but it leaves the other
         * fields unchanged.
         */
        fun setSection(title:String){
            this.isApp = false
            this.title = title
        }

    }
}
