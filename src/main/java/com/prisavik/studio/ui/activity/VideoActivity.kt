/*
 * Shows a classroom screen with a banner strip, a horizontal category bar and a video list, all
 * fed by ClassroomViewModel results. initData sets up the lists and requests categories and
 * banners. Once categories arrive, an "all" entry is prepended and the unfiltered video list is
 * loaded. Tapping a video records its orientation and asks for its details. The details result
 * opens VideoPlayActivity with the url, the text, the orientation and the minimum watch seconds
 * received in the launching intent.
 */
package com.prisavik.studio.ui.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.utils.CustomerUtils
import com.prisavik.studio.common.utils.ToastUtil
import com.prisavik.studio.data.model.remote.activity.ClassroomVideoData
import com.prisavik.studio.data.model.remote.system.BannerConfigData
import com.prisavik.studio.databinding.ActivityVideoBinding
import com.prisavik.studio.manage.AnnouncementJumpManage
import com.prisavik.studio.ui.adapter.VideoAdapter
import com.prisavik.studio.ui.adapter.VideoBean
import com.prisavik.studio.ui.adapter.VideoCategoryAdapter
import com.prisavik.studio.ui.adapter.VideoCategoryBean
import com.prisavik.studio.viewmodel.ClassroomViewModel

/**
 * 视频页面，展示各分类的视频列表
 */
class VideoActivity : BaseActivity<ActivityVideoBinding, ClassroomViewModel>() {

    /**
     * CATEGORY_ALL labels the first category, which has no id. EXTRA_MIN_WATCH_SECONDS is both
     * read from the incoming intent and forwarded to the player.
     */
    companion object {
        private const val CATEGORY_ALL = "全部"
        const val EXTRA_MIN_WATCH_SECONDS = "min_watch_seconds"
    }

    /** 本次进入时的最小观看时长（秒），传递给详情页 */
    private var minWatchSeconds: Int = 0

    /** 当前请求详情时的视频横竖屏，点击列表项时更新 */
    private var pendingOrientation: Int = 1
    private val categoryAdapter = VideoCategoryAdapter()
    /**
     * This is lateinit, so any access before setupRecyclerView runs throws.
     */
    private lateinit var videoAdapter: VideoAdapter

    override fun getViewBinding(): ActivityVideoBinding =
        ActivityVideoBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<ClassroomViewModel> =
        ClassroomViewModel::class.java

    override fun initObserver() {
        super.initObserver()

        viewModel.bannerListResult.observe(this) { list ->
            if (list.isNotEmpty()) {
                binding.bannerView.visibility = View.VISIBLE
                binding.bannerView.setData(list)
                binding.bannerView.setOnBannerClickListener { bannerData ->
                    onBannerClick(bannerData)
                }
            } else {
                binding.bannerView.visibility = View.GONE
            }
        }

        // Each categories result rebuilds the list with the null-id entry first, passes index 0 to
        // the adapter and reloads videos with a null id, which is the same id the first entry
        // carries when tapped.
        viewModel.categoryListResult.observe(this) { dataList ->
            val viewList = mutableListOf<VideoCategoryBean>()
            viewList.add(VideoCategoryBean(null, CATEGORY_ALL))
            dataList.forEach {
                viewList.add(VideoCategoryBean(it.id, it.name ?: ""))
            }
            categoryAdapter.setData(viewList, 0)
            viewModel.videoList(null)
        }

        viewModel.videoListResult.observe(this) { dataList ->
            videoAdapter.setData(dataList.map { toVideoBean(it) })
        }

        viewModel.videoDetailResult.observe(this) { detail ->
            val url = detail.videoUrl
            if (!url.isNullOrBlank()) {
                val intent = Intent(this, VideoPlayActivity::class.java).apply {
                    putExtra("video_url", url)
                    putExtra("video_title", detail.title ?: "")
                    putExtra("video_desc", detail.description ?: "")
                    putExtra(EXTRA_MIN_WATCH_SECONDS, minWatchSeconds)
                    // 横竖屏：优先用接口返回，否则用点击列表项时的 pendingOrientation
                    putExtra("video_orientation", detail.orientation ?: pendingOrientation)
                }
                startActivity(intent)
            } else {
                ToastUtil.showMessage("视频地址为空，请稍后再试")
            }
        }
    }

    override fun initData() {
        super.initData()
        setupWindowInsetsForTopBar()
        // This defaults to 0 when the launcher passes no value. It is read here and used only
        // later, when a detail result arrives.
        minWatchSeconds = intent.getIntExtra(EXTRA_MIN_WATCH_SECONDS, 0)
        setupRecyclerView()
        setupCategoryRecyclerView()
        viewModel.categoryList()
        viewModel.bannerList("classroom")
    }

    private fun onBannerClick(banner: BannerConfigData) {
        val jumpUrl = banner.jumpUrl
        if (jumpUrl.isNullOrEmpty()) return
        // External links go to a browser only if they contain "http". Anything else, including
        // external links without it, is handed to AnnouncementJumpManage. If no browser is
        // available, startActivity throws, and the exception is turned into a toast.
        if (banner.jumpType == "external" && jumpUrl.contains("http")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl))
                startActivity(intent)
            } catch (e: Exception) {
                ToastUtil.showMessage("未安装浏览器或不支持该操作")
            }
        } else {
            AnnouncementJumpManage.jump(this, jumpUrl)
        }
    }

    override fun initClick() {
        super.initClick()
        binding.ivBack.setOnClickListener { finish() }
        binding.ivRightIcon1.setOnClickListener { CustomerUtils.onLineCustomer(this) }
        binding.ivRightIcon2.setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }
        categoryAdapter.setOnItemClick { item, _ ->
            viewModel.videoList(item.id)
        }
        videoAdapter.setOnItemClickListener(object : VideoAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, dataBean: VideoBean?) {
                // A missing bean or an id that is not a number ends the click silently. Otherwise
                // the orientation is stored first, so the detail observer can fall back to it when
                // the server returns none.
                val id = dataBean?.id?.toLongOrNull() ?: return
                pendingOrientation = dataBean.orientation
                viewModel.videoDetail(id)
            }
        })
    }

    private fun setupRecyclerView() {
        videoAdapter = VideoAdapter()
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@VideoActivity)
            adapter = videoAdapter
            setHasFixedSize(true)
        }
    }

    private fun setupCategoryRecyclerView() {
        binding.categoryRv.apply {
            layoutManager = LinearLayoutManager(
                this@VideoActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            adapter = categoryAdapter
            // Removing the item animator makes adapter updates redraw without the default change
            // animations.
            itemAnimator = null
        }
    }

    /**
     * Maps server data into list items: missing text becomes empty strings and orientation
     * defaults to 1. The score shows only for positive counts, e.g. viewCountShow 25 gives "25人在学"
     * and 0 gives an empty string.
     */
    private fun toVideoBean(video: ClassroomVideoData): VideoBean = VideoBean(
        id = video.id.toString(),
        title = video.title ?: "",
        subtitle = video.description ?: "",
        imageUrl = video.coverUrl ?: "",
        duration = "",
        score = if (video.viewCountShow > 0) "${video.viewCountShow}人在学" else "",
        category = "",
        orientation = video.orientation ?: 1
    )
}
