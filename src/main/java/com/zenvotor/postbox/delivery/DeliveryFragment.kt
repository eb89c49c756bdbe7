/*
 * Shows held notifications as an animated postbox and lets the user unpack them into a per-app
 * digest. onCreate decides whether a delivery is in progress and initialises the activity-scoped
 * DigestViewModel, and onCreateView binds the views and listeners. onResume registers a preference
 * listener, reloads data when holding and reapplies the current mode. The view model's
 * notification map drives the summary text, the clear-all action and app-click handling. Every
 * PostboxAnimator call is sent through glView.queueEvent, so it runs on the GL render thread and
 * not the UI thread. Mode, the open dialog app and its page live in the view model, so they
 * survive the view being recreated.
 */
package com.zenvotor.postbox.delivery

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.zenvotor.postbox.R
import com.zenvotor.postbox.application.PostboxApplication
import com.zenvotor.postbox.data.App
import com.zenvotor.postbox.data.AppRepository
import com.zenvotor.postbox.data.NotificationEntity
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.data.databaseScope
import com.zenvotor.postbox.data.getNextOccurringDigest
import com.zenvotor.postbox.data.mainScope
import com.zenvotor.postbox.notification.NotificationDispatch
import com.zenvotor.postbox.notification.NotificationViewerComponent
import com.zenvotor.postbox.visualiser.VisualisationComponent
import com.zenvotor.postbox.visualiser.VisualiserListener
import com.zenvotor.postbox.visualiser.app.PostboxAnimator
import kotlinx.coroutines.launch

class DeliveryFragment : Fragment() {

    /**
     * Reacts only to the digest-time-from-delivery key. It re-initialises the view model at the
     * stored digest time, marks a delivery, returns to HOLDING with the tooltip and reloads the
     * UI. It is registered in onResume and unregistered in onPause.
     */
    private val prefListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {
            if (key == DigestTimePref.DIGEST_TIME_FROM_DELIVERY_KEY) {
                // Ignores changes that arrive while the fragment is below RESUMED, because the
                // handler touches views and calls requireContext.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    viewModel.init(DigestTimePref.getDigestTime(requireContext()))
                    viewModel.isDelivery = true
                    setMode(DigestMode.HOLDING)
                    visualiser.tooltipArrived()
                    loadUIData()
                }
            }
        }
    }

    /**
     * The GL surface inside the visualiser; queue every PostboxAnimator call on it so the animator
     * is only touched from its render thread.
     */
    lateinit var glView: GLSurfaceView

    lateinit var readNotificationsView: NotificationViewerComponent

    lateinit var fullScreenDeliveryText: TextView
    lateinit var summaryText: TextView
    lateinit var clearAllMenuButton: View
    lateinit var visualiserListener: VisualiserListener
    lateinit var emptyLabel: View

    private lateinit var menu: View
    private lateinit var menuTouchOverlay: View
    private lateinit var menuButton: View

    lateinit var visualiser: VisualisationComponent
    lateinit var digestButton: View
    private lateinit var visualiserClickBox: View

    /**
     * Obtained from the activity, not the fragment, so mode, dialog state and notifications
     * outlive this fragment's view.
     */
    lateinit var viewModel: DigestViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(
            requireActivity()
        )[DigestViewModel::class.java]

        // A delivery is opened from an alarm only when the arguments carry this key; a missing
        // arguments bundle counts as no alarm.
        val isDeliveryFromAlarm = arguments?.containsKey("DELIVERY_EXTRA_KEY") ?: false
        val currentTime = System.currentTimeMillis()
        val endOfDelivery = DigestTimePref.getDigestEndTime(requireContext())
        // Example: the stored delivery ends at 10:30 and the fragment opens at 11:00 without the
        // alarm key, so the view model starts from the current time and isDelivery is not set
        // here. Opened at 10:15, or from an alarm at any time, it is treated as a delivery.
        if (currentTime >= endOfDelivery && !isDeliveryFromAlarm) {

            viewModel.init(System.currentTimeMillis())
        } else {
            if (isDeliveryFromAlarm) {
                // Store the digest time first so that getDigestTime on the next line reads the
                // value just set for this alarm.
                DigestTimePref.setDigestTime(requireContext())
            }

            viewModel.init(DigestTimePref.getDigestTime(requireContext()))
            viewModel.isDelivery = true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root =
            inflater.inflate(R.layout.fragment_delivery, container, false)

        // Returning true consumes every touch on this region, so none reach the views beneath it.
        root.findViewById<View>(R.id.top_region_touch__blocker)
            .setOnTouchListener { _, _ -> true }

        menu = root.findViewById(R.id.action_menu)

        menuTouchOverlay = root.findViewById(R.id.menu_close_touch_overlay)
        menuTouchOverlay.setOnClickListener { hideMenu() }

        menuButton =
            root.findViewById(R.id.action_menu_button)

        readNotificationsView =
            root.findViewById<NotificationViewerComponent>(R.id.read_dialog_view)
                .apply {
                    // Closing restores the summary and clear-all button, and forgets the dialog
                    // app so loadUIData will not reopen it. It also tells the animator that no app
                    // is selected any more.
                    setOnCloseListener {
                        dialogFadeOut(false)
                        viewModel.dialogData = null
                        glView.queueEvent { PostboxAnimator.appUnClicked() }
                    }

                    // Apps removed from inside the dialog are also taken out of the visualisation.
                    setOnRemoveAppsListener { packageName ->
                        glView.queueEvent {
                            PostboxAnimator.removeApp(packageName)
                        }
                    }
                }

        visualiser =
            root.findViewById(R.id.visualiser_view)
        visualiserClickBox =
            root.findViewById(R.id.click_box)
        glView = root.findViewById<VisualisationComponent>(
            R.id.visualiser_view
        ).glView
        fullScreenDeliveryText = root.findViewById(R.id.delivery_time_fullscreen)

        // Tied to the view lifecycle, so the callback goes away with the view. In DIGEST mode the
        // first back press closes an open dialog; otherwise back finishes the activity.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(
                true
            ) {
                override fun handleOnBackPressed() {

                    if (viewModel.mode == DigestMode.DIGEST) {
                        if (readNotificationsView.showing) {
                            readNotificationsView.dismiss()
                        } else {
                            requireActivity().finish()
                        }
                    } else {
                        requireActivity().finish()
                    }
                }
            }
        )

        summaryText = root.findViewById(R.id.digest_summary)

        // Starts hidden; the notifications observer and setMode decide when it may show.
        digestButton =
            root.findViewById<View>(R.id.digest_button).apply {
                setOnClickListener { unpackPostbox() }
                visibility = View.INVISIBLE
            }

        emptyLabel = root.findViewById(R.id.empty_label)

        root.findViewById<ImageView>(R.id.action_menu_button)
            .setOnClickListener { showMenu() }
        root.findViewById<ImageView>(R.id.menu_item_close)
            .setOnClickListener { hideMenu() }
        root.findViewById<View>(R.id.menu_item_about)
            .setOnClickListener(
                Navigation.createNavigateOnClickListener(
                    R.id.action_holdingFragment_to_aboutFragment
                )
            )
        clearAllMenuButton = root.findViewById(R.id.menu_item_clear)
        root.findViewById<TextView>(R.id.menu_item_edit)
            .setOnClickListener(
                Navigation.createNavigateOnClickListener(
                    R.id.action_holdingFragment_to_setupTimersFragment3
                )
            )
        root.findViewById<TextView>(R.id.menu_item_exit)
            .setOnClickListener(
                Navigation.createNavigateOnClickListener(
                    R.id.action_holdingFragment_to_offboardingFragment
                )
            )
        // Runs on every layout pass. It keeps the animator's zoom target matched to the dialog's
        // content area, and places the tooltip centred under the expanded postbox or hides it.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            PostboxAnimator.setZoomRect(readNotificationsView.contentRect)

            if(viewModel.showToolTip()) {
                val rect = PostboxAnimator.getExpandedRect()
                visualiser.setToolTipPosition(rect.centreX(), rect.bottom())
            } else {
                visualiser.hideTooltip()
            }
        }
        return root
    }

    /**
     * In HOLDING the view model is moved to the current time and the visualiser is reset and
     * refilled; DIGEST keeps its state. setMode then reapplies view state, which a recreated view
     * would otherwise lack.
     */
    override fun onResume() {
        super.onResume()
        PreferenceManager.getDefaultSharedPreferences(
            context
        ).registerOnSharedPreferenceChangeListener(
            prefListener
        )
        glView.onResume()

        if (viewModel.mode == DigestMode.HOLDING) {
            viewModel.init(System.currentTimeMillis())
            loadVisualiserData()
            viewModel.refreshData()
        }

        setMode(viewModel.mode)
        loadUIData()
    }

    /**
     * Reopens the remembered dialog at the page saved in onPause, without animation, then clears
     * posted postbox notifications during a delivery before observing data.
     */
    private fun loadUIData() {
        viewModel.dialogData?.apply {
            showReadNotificationsDialog(this, viewModel.dialogPage, false)
        }

        if (viewModel.isDelivery) NotificationDispatch.clearPostboxNotifications(this.requireContext())
        // Each resume observes again, so the previous resume's observer goes first.
        viewModel.notifications.removeObservers(viewLifecycleOwner)
        viewModel.notifications
            ?.observe(
                viewLifecycleOwner,
                { notifications ->
                    if (notifications.isEmpty()) {
                        viewModel.isDelivery = false
                        DigestTimePref.clear(this.requireContext())
                        visualiser.hideTooltip()
                        setMode(DigestMode.HOLDING)
                        summaryText.visibility = View.INVISIBLE
                    } else {
                        visualiser.showTooltip()
                        emptyLabel.visibility = View.GONE
                        // In HOLDING the digest button shows only outside a delivery; during a
                        // delivery the click box in setMode opens the postbox instead.
                        if (viewModel.mode == DigestMode.HOLDING) {
                            digestButton.visibility =
                                if (viewModel.isDelivery) View.INVISIBLE else View.VISIBLE
                        }
                    }

                    // The map is keyed by package with one list per app. Example: {a: [n1, n2,
                    // n3], b: [n4]} gives 2 apps and 4 notifications.
                    val appCount =
                        notifications.entries.size
                    val notificationCount =
                        notifications.entries.sumBy { it.value.size }

                    // Each plural form is chosen by its count and then formatted with that same
                    // count, so "1 app" and "2 apps" both read correctly.
                    val notificationsFormat =
                        resources.getQuantityString(
                            R.plurals.digest_summary_text_notifications,
                            notificationCount
                        )
                    val appTextFormat =
                        resources.getQuantityString(
                            R.plurals.digest_summary_text_apps,
                            appCount
                        )
                    val notificationText =
                        String.format(
                            notificationsFormat,
                            notificationCount
                        )
                    val appsText =
                        String.format(
                            appTextFormat,
                            appCount
                        )

                    summaryText.text = this@DeliveryFragment.getString(
                        R.string.holding_summary_format,
                        notificationText,
                        appsText
                    )

                    // Rebound on every emission so the dialog shows current counts. Confirming
                    // deletes the digest's rows on the database scope and removes each app from
                    // the visualisation straight away, without waiting for the delete.
                    clearAllMenuButton.setOnClickListener {
                        hideMenu(true)
                        ClearAllDialog(
                            appCount,
                            notificationCount,
                            {
                                databaseScope.launch {
                                    PostboxDB.getInstance(
                                        this@DeliveryFragment.requireContext()
                                    )
                                        ?.notificationDao()
                                        ?.deleteAll(
                                            viewModel.digestTime()
                                        )
                                }

                                notifications.entries.forEach {
                                    glView.queueEvent {
                                        PostboxAnimator.removeApp(
                                            it.key
                                        )
                                    }

                                }
                            }
                        ).show(
                            requireActivity().supportFragmentManager,
                            ""
                        )
                    }

                    // Rebuilt on every emission so clicks see the latest map. A package missing
                    // from the map, or from the app repository, does nothing. An app whose list is
                    // empty only clears the animator's selection.
                    visualiserListener = object :
                        VisualiserListener {
                        override fun appClicked(
                            item: VisualisationComponent.VisualiserItem,
                            location: Rect
                        ) {
                            AppRepository.getApps(requireContext()) { apps ->
                                notifications[item.packageName]?.apply {

                                    if (isNotEmpty()) apps.firstOrNull { it.packageName == item.packageName }
                                        ?.apply {
                                            showReadNotificationsDialog(
                                                this
                                            )
                                        }

                                    else {
                                        glView.queueEvent { PostboxAnimator.appUnClicked() }
                                    }
                                }
                            }
                        }
                    }

                    // Hand the fresh listener to the animator on its own thread.
                    glView.queueEvent {
                        PostboxAnimator.setListener(visualiserListener)
                    }
                }
            )
    }

    /**
     * Queue the reset before the read so old items are gone before new ones are added. The
     * notifications for the digest time are read on the database scope.
     */
    private fun loadVisualiserData() {
        glView.queueEvent {
            PostboxAnimator.reset()
        }
        databaseScope.launch {
            PostboxDB.getInstance(requireContext())?.notificationDao()?.getAll(
                viewModel.digestTime()
            )
                ?.apply {
                    // group the notifications by package, keeping their order
                    val grouped =
                        LinkedHashMap<String, MutableList<NotificationEntity>>()
                    // The LinkedHashMap keeps packages in the order they first appear. Example:
                    // notifications from a, b, a give a:2 then b:1.
                    forEach { notification ->
                        grouped.getOrPut(
                            notification.packageName
                        ) { mutableListOf() }
                            .add(notification)
                    }
                    // Packages with no matching app in the repository become null and are filtered
                    // out, so they never reach the visualiser.
                    AppRepository.getApps(requireContext()) { apps ->

                        val coloredApps =
                            grouped.map {
                                apps.firstOrNull { app ->
                                    app.packageName == it.key
                                }?.run {
                                    // Each item carries the package, the app label, its
                                    // notification count and the app's colours.
                                    VisualisationComponent.VisualiserItem(
                                        it.key,
                                        label,
                                        it.value.size,
                                        Color.valueOf(color),
                                        Color.valueOf(textColor)
                                    )
                                }
                            }.filterNotNull()
                        glView.queueEvent {
                            PostboxAnimator.addNotifications(
                                coloredApps
                            )
                        }
                    }
                }
        }
    }

    /**
     * The full-screen overlay is shown first so that a tap anywhere outside the menu closes it.
     */
    private fun showMenu() {
        menuTouchOverlay.visibility = View.VISIBLE
        menu.animateAlpha(1.0f, 150)
        menuButton.animateAlpha(0.0f, 100)
    }

    /**
     * animate=false hides the menu at once, which setMode uses so that a mode change never leaves
     * a fading menu behind.
     */
    fun hideMenu(animate: Boolean = true) {
        menuTouchOverlay.visibility = View.GONE
        menuButton.animateAlpha(1.0f, 50)
        if (animate) {
            menu.animateAlpha(0.0f, 100)
        } else {
            menu.visibility = View.INVISIBLE
            menu.alpha = 0.0f
        }
    }

    /**
     * Applies the view state for newMode and records it in the view model last, where onResume and
     * the back handler read it.
     */
    fun setMode(newMode: DigestMode) {
        hideMenu(false)

        if (newMode == DigestMode.HOLDING) {
            // The colour overlay is shown only while holding outside a delivery.
            visualiser.showColorOverlay(!viewModel.isDelivery)
            digestViewsVisible(false)

            // A null value makes the chain null, which is not true, so this branch runs only once
            // the list has loaded and is empty.
            if (viewModel.notifications?.value?.isNullOrEmpty() == true) {
                if (viewModel.isDelivery) {
                    emptyLabel.visibility = View.GONE
                    fullScreenDeliveryText.visibility = View.VISIBLE
                    fullScreenDeliveryText.setText(R.string.no_notifications)
                } else {
                    emptyLabel.visibility = View.VISIBLE
                }
            }

            // Outside a delivery the button shows only when loaded data is non-empty, because null
            // == false is false. The next digest time is looked up on the database scope and the
            // text is set back on the main scope.
            if (!viewModel.isDelivery) {
                digestButton.visibility =
                    if (viewModel.notifications?.value?.isNullOrEmpty() == false) View.VISIBLE else View.INVISIBLE
                databaseScope.launch {
                    getNextOccurringDigest(
                        requireContext()
                    )?.apply {
                        mainScope.launch {
                            fullScreenDeliveryText.text =
                                requireContext().getString(
                                    R.string.delivered_at_text,
                                    prettyTime()
                                )
                            fullScreenDeliveryText.animateAlpha(
                                1f,
                                200
                            )
                        }
                    }
                }


            } else {
                // During a delivery, one tap on the click box unpacks the postbox and the box then
                // hides itself.
                fullScreenDeliveryText.visibility = View.INVISIBLE
                visualiserClickBox.visibility = View.VISIBLE
                visualiserClickBox.setOnClickListener {
                    unpackPostbox()
                    visualiserClickBox.visibility = View.GONE
                }
            }

        } else if (newMode == DigestMode.DIGEST) {
            // DIGEST drops the tooltip and overlay, reveals the summary and clear-all button, and
            // fades out the delivery text.
            visualiser.hideTooltip()
            visualiser.showColorOverlay(false)
            digestViewsVisible(true)

            digestButton.visibility = View.INVISIBLE
            fullScreenDeliveryText.animateAlpha(
                0f,
                200
            )
        }

        viewModel.mode = newMode
    }

    /**
     * Switches the views to DIGEST, starts the explode animation on the GL thread and announces
     * the unpacking for accessibility.
     */
    private fun unpackPostbox() {
        setMode(DigestMode.DIGEST)
        glView.queueEvent {
            PostboxAnimator.explode()
        }
        PostboxApplication.accessibility.say(
            getString(R.string.say_unpacking),
            this.javaClass.simpleName
        )
    }

    /**
     * Saving the dialog page here lets loadUIData reopen the dialog at the same page after resume.
     * The preference listener is unregistered so no change is handled while paused.
     */
    override fun onPause() {
        super.onPause()
        PreferenceManager.getDefaultSharedPreferences(
            context
        ).unregisterOnSharedPreferenceChangeListener(
            prefListener
        )
        viewModel.dialogPage = readNotificationsView.currentPosition
        glView.onPause()
    }

    /**
     * Announces the app, shows its notifications from the view model at the given page, and dims
     * the other controls. It stores the app in the view model so the dialog can be restored on
     * resume.
     */
    private fun showReadNotificationsDialog(
        app: App,
        page: Int = 0,
        animate: Boolean = true
    ) {
        PostboxApplication.accessibility.say(
            getString(R.string.say_opening_app_notifications, app.label),
            this.javaClass.simpleName
        )
        readNotificationsView.show(
            app.label,
            app.color,
            app.textColor,
            viewModel.getDialogNotifications(app.packageName),
            page,
            animate
        )
        dialogFadeOut(true)
        viewModel.dialogData = app
    }

    /**
     * A view that is INVISIBLE has its alpha forced to 0 first, so a fade-in starts from
     * transparent rather than from a stale alpha. The view is made visible when the animation
     * starts. setListener replaces any earlier listener on the view's animator.
     */
    fun View.animateAlpha(
        alphaTarget: Float,
        duration: Long = 500
    ) {
        if (visibility == View.INVISIBLE) {
            alpha = 0f
        }

        animate().apply {
            alpha(alphaTarget)
            setDuration(duration)
            setListener(
                object : Animator.AnimatorListener {
                    /**
                     * Sent when the animation ends.
                     */
                    override fun onAnimationEnd(animation: Animator?) {
                        // Judged by the view's actual alpha when the animation ends. Example:
                        // animateAlpha(0f) leaves the view INVISIBLE, while animateAlpha(0.2f)
                        // leaves it VISIBLE.
                        this@animateAlpha.visibility =
                            if (this@animateAlpha.alpha == 0f) View.INVISIBLE else View.VISIBLE
                    }

                    /**
                     * Sent when the animation starts.
                     */
                    override fun onAnimationStart(animation: Animator?) {
                        this@animateAlpha.visibility = View.VISIBLE
                    }

                    /**
                     * Sent when the animation is cancelled.
                     */
                    override fun onAnimationCancel(animation: Animator?) {}

                    /**
                     * Sent when the animation repeats.
                     */
                    override fun onAnimationRepeat(animation: Animator?) {}
                }
            )
        }.start()
    }

    /**
     * The summary fades, but the clear-all button switches instantly.
     */
    private fun digestViewsVisible(visible: Boolean) {
        summaryText.animateAlpha(if (visible) 1.0f else 0.0f, 300)
        clearAllMenuButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * transparent=true dims the summary to 0.2 and hides clear-all while a dialog is open; false
     * restores both. The summary is only touched in DIGEST mode, so a HOLDING summary that setMode
     * faded out is not brought back.
     */
    private fun dialogFadeOut(transparent: Boolean) {
        val alpha = if (transparent) 0.2f else 1.0f
        if (viewModel.mode == DigestMode.DIGEST) {
            summaryText.animateAlpha(alpha)
        }
        clearAllMenuButton.visibility =
            if (transparent) View.GONE else View.VISIBLE
    }
}
