/*
 * Pages a ViewPager over a SparseArray of ComboGroup, reading each page's group with its position
 * used as the key. Page 4 is built by OperatorTab. Each other page is a RecyclerView backed by a
 * ComboContactListAdapter that is cached per position. The page count is copied from groups only
 * in notifyDataSetChanged, and getItemPosition reports every page as gone, so each notify makes
 * the pager rebuild all of them.
 */
package mobi.evvato.voice.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.widgets.OperatorTab;

public class ModComboPagerAdapter extends PagerAdapter {
    private SparseArray<ComboGroup> groups;
    /**
     * List adapters cached by page position, so a rebuilt page reuses its adapter instead of
     * creating a new one.
     */
    private SparseArray<ComboContactListAdapter> adapters;
    private final BaseActivity act;
    // The groups are rebuilt off the UI thread: the pager sees a new count only when it is told.
    private int count;

    public ModComboPagerAdapter(SparseArray<ComboGroup> groups,BaseActivity act) {
        this.groups = groups;
        this.act = act;
        this.adapters = new SparseArray<ComboContactListAdapter>(groups.size());
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        final View v;
        // A missing or empty group gives no page view, and nothing is added to the container.
        if(groups.get(position) == null || groups.get(position).getCount() == 0) return null;
        if(position == 4) {
            v = new OperatorTab().create(act,groups);
        }
        else {
            v = getViewFromPosition(position);
        }
        collection.addView(v, 0);

        return v;
    }

    private View getViewFromPosition(final int position) {
        // The RecyclerView is inflated from a layout resource number with no parent.
        final RecyclerView rv = (RecyclerView) ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130968636, null);
        ComboContactListAdapter adapter = adapters.get(position);
        if (adapter == null) {
            adapter = new ComboContactListAdapter(act, position);
            adapters.put(position, adapter);
        }
        adapter.setGroups(groups);
        adapter.refresh();
        rv.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false));
        final ComboContactListAdapter finalAdapter = adapter;
        // Attaching the adapter is posted to the UI thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rv.setAdapter(finalAdapter);
            }
        });

        return rv;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
        // The cached list adapter lets go of the removed list.
        if (view instanceof RecyclerView)
            ((RecyclerView) view).setAdapter(null);
    }

    @Override
    public float getPageWidth(int position) {
        // Positions 0 and 4 shrink to width 0 when their group is missing or empty; for example,
        // page 4 with an empty group is 0 wide. Every other position keeps the default width.
        return (groups.get(position) == null || groups.get(position).getCount() == 0)
                && (position == 0 | position == 4) ? 0.f : super.getPageWidth(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        count = groups.size();
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Refreshes the cached list for this page, if one exists, then the pager, which also re-reads
     * the count.
     */
    public void refreshPage(int currentItem) {
        ComboContactListAdapter adapter = adapters.get(currentItem);
        if(adapter != null)
            adapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }
}
