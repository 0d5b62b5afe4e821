/*
 * Owns the search bar and category tabs and hosts a single SearchFragment under a fixed tag, which
 * does the searching. The activity exposes setters for onEditModeChanged and onRequestShowIdle,
 * plus markSearched, setSearchText and getCurrentCategory, and forwards every search request to
 * the fragment's submitSearch. The searched flag decides whether clearing the input goes back to
 * the idle view and whether a category switch searches again.
 */
package com.prisavik.studio.ui.activity

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.common.base.BaseViewModel
import com.prisavik.studio.databinding.ActivitySearchBinding
import com.prisavik.studio.ui.fragment.search.SearchFragment
import com.prisavik.studio.viewmodel.search.SearchCategory

/**
 * 搜索页：输入框、分类（人气 / 多人场景 / 剧情）、取消；历史、猜你想搜与结果都在 SearchFragment。
 * 历史区的编辑态由本页持有，变化时通知 SearchFragment
 */
class SearchActivity : BaseActivity<ActivitySearchBinding, BaseViewModel>() {

    private var category = SearchCategory.POPULARITY
    private var editMode = false
    /** 提交过搜索：再改输入框内容会回到空闲页 */
    private var searched = false
    private var onEditModeChanged: ((Boolean) -> Unit)? = null
    private var onRequestShowIdle: (() -> Unit)? = null

    private val categoryTabs by lazy {
        listOf(binding.tabPopularity, binding.tabMultiScene, binding.tabStory)
    }

    override fun getViewBinding(): ActivitySearchBinding = ActivitySearchBinding.inflate(layoutInflater)

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initData() {
        super.initData()
        selectCategory(SearchCategory.POPULARITY)
        // After recreation the manager already holds the tagged fragment, so a second one is not
        // added.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                .add(binding.fragmentContainer.id, SearchFragment(), FRAGMENT_TAG)
                .commitNowAllowingStateLoss()
        }
    }

    override fun initClick() {
        super.initClick()
        binding.back.setOnClickListener { finish() }
        binding.tvSearch.setOnClickListener { requestSearch(getSearchText().orEmpty()) }
        // Accepts both the IME search action and a hardware Enter key-down; returning true
        // consumes the event so no default handling follows.
        binding.etSearch.setOnEditorActionListener { _, actionId, event ->
            val enter = actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (enter) requestSearch(getSearchText().orEmpty())
            enter
        }
        binding.etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // 清空输入框回到历史与猜你想搜
                if (searched && s.isNullOrBlank()) {
                    searched = false
                    onRequestShowIdle?.invoke()
                }
            }
        })
        categoryTabs.forEachIndexed { index, tab ->
            tab.setOnClickListener {
                // Tab positions are mapped to SearchCategory.entries by index, and selectCategory
                // highlights by ordinal, so the tab order must follow the enum order.
                selectCategory(SearchCategory.entries[index])
                // 已搜过则按新分类重搜
                if (searched) requestSearch(getSearchText().orEmpty())
            }
        }
    }

    private fun selectCategory(value: SearchCategory) {
        category = value
        categoryTabs.forEachIndexed { i, tab -> tab.isSelected = i == value.ordinal }
    }

    fun getCurrentCategory(): SearchCategory? = category

    /** 交给 SearchFragment.submitSearch 执行搜索（它写历史、同步输入框并请求第一页） */
    fun requestSearch(text: String) {
        (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? SearchFragment)?.submitSearch(text)
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setOnEditModeChanged(listener: (Boolean) -> Unit) {
        onEditModeChanged = listener
    }

    fun setOnRequestShowIdle(listener: () -> Unit) {
        onRequestShowIdle = listener
    }

    /**
     * The listener is called even when the value does not change.
     */
    fun setEditMode(value: Boolean) {
        editMode = value
        onEditModeChanged?.invoke(value)
    }

    fun isEditMode(): Boolean = editMode

    fun getSearchText(): String? = binding.etSearch.text?.toString()

    /**
     * Moves the cursor to the end; setting the text also runs the text watcher, which returns to
     * idle if the text is blank after a search.
     */
    fun setSearchText(text: String) {
        binding.etSearch.setText(text)
        binding.etSearch.setSelection(text.length)
    }

    /**
     * Shows the category bar from the first search on; nothing here hides it again.
     */
    fun markSearched() {
        searched = true
        binding.categoryBar.visibility = View.VISIBLE
    }

    companion object {
        private const val FRAGMENT_TAG = "search"
    }
}
