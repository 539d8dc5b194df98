/*
 * Pages the main screen between two modules, the menu first and the combo second. Each module's
 * onCreate returns its page view. instantiateItem adds that view to the pager and returns the view
 * itself as the page key. resume pauses every module and then resumes only the chosen one, and
 * resetHeaders cancels search in each module that has a header.
 */
package mobi.evvato.voice.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import mobi.evvato.voice.BaseActivity;
import mobi.evvato.voice.modules.ModCombo;
import mobi.evvato.voice.modules.ModMenu;
import mobi.evvato.voice.modules.Module;

public class MainPageAdapter extends PagerAdapter{
    private ArrayList<mobi.evvato.voice.modules.Module> mods = new ArrayList<>();
    /**
     * This starting value is replaced in the constructor by the number of modules.
     */
    int numberOfPages = 2;

    public MainPageAdapter(BaseActivity act) {
        mods.clear();
        mods.add(new ModMenu(act));
        mods.add(new ModCombo(act));
		createMods();
		numberOfPages = mods.size();
    }

	private void createMods() {

		for(Module mod : mods){
			mod.onCreate();
		}

    }

    @Override
    public int getCount() {
        return numberOfPages;
    }

	public Object getItem(int position){
		return mods.get(position);
	}

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        Module mod = mods.get(position);
        View v = mod.onCreate();
        collection.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires every module's page view to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

	public void resume(int position){
		// Pausing all modules first leaves the module at position as the only one resumed.
		pause();
		Module mod = mods.get(position);
		mod.onResume();
	}


    public void pause(){
        for(Module mod : mods){
            mod.onPause();
        }
    }
    public void resetHeaders(){

        for(Module mod : mods){
            // Modules without a header are skipped.
            if(mod.getHeader()!=null)
                mod.getHeader().cancelSearch();
        }
    }
}
