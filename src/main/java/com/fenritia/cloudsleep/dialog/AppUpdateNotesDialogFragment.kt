/*
 * Builds a full-screen update-notes dialog entirely in code from a config that UpdateNotesCache
 * holds under a token taken from the fragment arguments. onCreateView looks the config up and lays
 * out a fixed title, a scrolling area with a hero card and a numbered feature list, and a close
 * button pinned at the bottom. onStart looks the config up again, records its target version and
 * styles the window; if the config is missing, it posts RESULT_KEY and dismisses. onDestroy
 * removes the cache entry unless the activity is only changing configuration. The entry therefore
 * has to be in the cache before the dialog is shown.
 */
package com.fenritia.cloudsleep.dialog

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.update.UpdateNotesCache
import com.fenritia.cloudsleep.utils.UserSession

class AppUpdateNotesDialogFragment : DialogFragment() {

    /**
     * Multiplies by the display density and truncates: at density 2.75, 18 dp gives 49.5 and
     * becomes 49 px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * The radius is given in dp and converted once here, so callers pass values such as 18 or 24
     * directly.
     */
    fun createRoundedBackground(
        color: Int,
        radiusDp: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dpToPx(radiusDp).toFloat()
        }
    }

    /**
     * Single-line bold text in the title colour; callers may override the colour afterwards, as
     * the item number does.
     */
    fun createTitleText(
        text: String,
        sizeSp: Float
    ): TextView {
        return TextView(requireContext()).apply {
            setText(text)
            setTextSize(sizeSp)
            setTextColor(requireContext().getColor(R.color.colorAppUpdateNotesTitle))
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
        }
    }

    fun createBodyText(
        text: String,
        sizeSp: Float
    ): TextView {
        return TextView(requireContext()).apply {
            setText(text)
            setTextSize(sizeSp)
            setTextColor(requireContext().getColor(R.color.colorAppUpdateNotesText))
            // Adds 2 dp of extra space between lines and leaves the multiplier at 1.0.
            setLineSpacing(dpToPx(2).toFloat(), 1.0f)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 不允许点击空白区域或返回键关闭，只能点击按钮退出。
        setCancelable(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val appContext = requireContext()

        // A missing token becomes the empty key. If no config is found, an empty FrameLayout is
        // returned so that onStart can report the result and dismiss.
        val config = UpdateNotesCache.configs[requireArguments().getString(ARG_MEMORY_TOKEN).orEmpty()]
            ?: return FrameLayout(appContext)

        val root = LinearLayout(appContext).apply {
            orientation = LinearLayout.VERTICAL

            // The bottom padding is smaller than the other sides because the close button adds its
            // own 10 dp top margin.
            setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(12))
            setBackgroundResource(R.drawable.bg_app_update_notes_root)
        }

        root.addView(
            TextView(appContext).apply {
                text = config.dialogTitle.orEmpty()
                textSize = 28f
                setTextColor(requireContext().getColor(R.color.colorAppUpdateNotesTitle))
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(18))
            }
        )

        val content = LinearLayout(appContext).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Only this content scrolls, so the title and the close button stay visible however long
        // the item list is.
        val scrollView = ScrollView(appContext).apply {
            isVerticalScrollBarEnabled = false
            addView(content)
        }

        content.addView(
            LinearLayout(appContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22))
                // A left-to-right gradient through three colours, with 24 dp corners.
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                        requireContext().getColor(R.color.colorAppUpdateNotesHeroStart),
                        requireContext().getColor(R.color.colorAppUpdateNotesHeroCenter),
                        requireContext().getColor(R.color.colorAppUpdateNotesHeroEnd)
                    )
                ).apply { cornerRadius = dpToPx(24).toFloat() }

                addView(
                    ImageView(appContext).apply {
                        // Shows the app's own launcher icon; the white rounded background together
                        // with clipToOutline gives it 18 dp rounded corners.
                        setImageResource(requireContext().applicationInfo.icon)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = createRoundedBackground(Color.WHITE, 18)
                        clipToOutline = true
                    },
                    LinearLayout.LayoutParams(dpToPx(66), dpToPx(66)).apply {
                        marginEnd = dpToPx(18)
                    }
                )

                addView(
                    LinearLayout(appContext).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(createTitleText(getString(R.string.app_update_notes_hero_title), 22f))
                        addView(
                            createBodyText(
                                getString(R.string.app_update_notes_hero_description, config.targetVersion),
                                15f
                            ).apply {
                                setPadding(0, dpToPx(7), 0, 0)
                            }
                        )
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(14)
            }
        )

        content.addView(
            LinearLayout(appContext).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpToPx(16), dpToPx(18), dpToPx(16), dpToPx(8))
                background = createRoundedBackground(requireContext().getColor(R.color.colorAppUpdateNotesCard), 24)

                addView(createTitleText(config.sectionTitle.orEmpty(), 20f))

                addView(
                    createBodyText(config.summary.orEmpty(), 14f).apply {
                        setPadding(0, dpToPx(8), 0, dpToPx(17))
                    }
                )

                // A null item list adds no rows. The index is used only for the number label.
                config.items.orEmpty().forEachIndexed { index, item ->
                    addView(
                        LinearLayout(appContext).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(dpToPx(15), dpToPx(13), dpToPx(15), dpToPx(13))
                            background = createRoundedBackground(
                                requireContext().getColor(R.color.colorAppUpdateNotesItemBackground),
                                18
                            )

                            addView(
                                FrameLayout(appContext).apply {
                                    // Color.parseColor needs a valid colour string such as
                                    // "#RRGGBB" and throws IllegalArgumentException for anything
                                    // else.
                                    background = createRoundedBackground(Color.parseColor(item.iconBackgroundColor), 23)
                                    addView(
                                        ImageView(appContext).apply {
                                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                                            contentDescription = item.title

                                            // 使用 Glide 加载图标，加载中或失败时显示默认图标。
                                            Glide.with(this)
                                                .load(item.iconUrl)
                                                .placeholder(R.drawable.ic_app_update_notes_feature_default)
                                                .error(R.drawable.ic_app_update_notes_feature_default)
                                                .into(this)
                                        },
                                        FrameLayout.LayoutParams(dpToPx(24), dpToPx(24), Gravity.CENTER)
                                    )
                                },
                                LinearLayout.LayoutParams(dpToPx(46), dpToPx(46)).apply {
                                    marginEnd = dpToPx(14)
                                }
                            )

                            addView(
                                LinearLayout(appContext).apply {
                                    orientation = LinearLayout.VERTICAL

                                    addView(
                                        LinearLayout(appContext).apply {
                                            orientation = LinearLayout.HORIZONTAL
                                            addView(
                                                createTitleText((index + 1).toString().padStart(2, '0'), 12f).apply {
                                                    setTextColor(requireContext().getColor(R.color.colorAppUpdateNotesAccent))
                                                }
                                            )
                                            addView(
                                                createTitleText(item.title, 16f),
                                                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                                                    marginStart = dpToPx(7)
                                                }
                                            )
                                        }
                                    )

                                    addView(
                                        createBodyText(item.description, 13f).apply {
                                            setPadding(0, dpToPx(4), 0, 0)
                                        }
                                    )
                                },
                                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            )
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = dpToPx(10)
                        }
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        root.addView(
            scrollView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        root.addView(
            TextView(appContext).apply {
                text = config.primaryButtonText.orEmpty()
                textSize = 16f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
                // Screen readers announce the fixed close description instead of the button text
                // from the config.
                contentDescription = getString(R.string.app_update_notes_close_cd)
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                        requireContext().getColor(R.color.colorAppUpdateNotesPrimaryStart),
                        requireContext().getColor(R.color.colorAppUpdateNotesPrimaryEnd)
                    )
                ).apply { cornerRadius = dpToPx(26).toFloat() }
                // 点击按钮关闭弹窗。
                setOnClickListener {
                    parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf())
                    dismissAllowingStateLoss()
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(52)
            ).apply {
                topMargin = dpToPx(10)
            }
        )

        return root
    }

    override fun onStart() {
        super.onStart()

        // 缓存中已没有配置时通知调用方并关闭弹窗。
        val config = UpdateNotesCache.configs[requireArguments().getString(ARG_MEMORY_TOKEN).orEmpty()]
        if (config == null) {
            // An empty bundle is posted to the parent FragmentManager, so listeners only learn
            // that the dialog closed.
            parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf())
            dismissAllowingStateLoss()
            return
        }

        // This runs on every onStart that finds a config, including when the screen comes back
        // from the background.
        UserSession.saveString(
            "key_last_shown_update_notes_version",
            config.targetVersion
        )

        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A zero dim amount plus clearing FLAG_DIM_BEHIND means nothing behind the dialog is
            // darkened.
            setDimAmount(0f)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            // Both dimensions use MATCH_PARENT so the dialog covers the whole screen.
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }

            statusBarColor = Color.TRANSPARENT
            navigationBarColor = requireContext().getColor(R.color.colorAppUpdateNotesNavigationBackground)

            // The mask is applied before the comparison, so every mode except night, including an
            // undefined one, counts as day.
            val isDayTheme = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES

            WindowCompat.getInsetsController(this, decorView).apply {
                // In the day theme the navigation bar uses dark icons to contrast with its light
                // background colour.
                isAppearanceLightNavigationBars = isDayTheme
            }
        }
    }

    override fun onDestroy() {
        // 旋转等配置变化时保留内存缓存，其他情况下清理。
        if (activity?.isChangingConfigurations != true) {
            UpdateNotesCache.configs.remove(requireArguments().getString(ARG_MEMORY_TOKEN).orEmpty())
        }
        super.onDestroy()
    }

    companion object {
        /**
         * The key under which the parent FragmentManager receives the closed result.
         */
        const val RESULT_KEY = "AppUpdateNotesClosed"
        /**
         * requireArguments throws if the fragment has no arguments bundle, so a bundle must always
         * be supplied.
         */
        private const val ARG_MEMORY_TOKEN = "memory_token"
    }
}
