/*
 * Hosts four child pages (home, distinctive, search, near) in one container and switches among
 * them from a bottom navigation bar. It uses the child fragment manager with the tags "1" to "4"
 * to tell whether a page has already been added. On a fresh start, pages stay alive and are
 * switched by hiding the active page and showing the chosen one. After the fragment is recreated
 * from saved state, it swaps pages with replace instead. The floating action button is shown only
 * on the home page; it opens the add-item screen for a logged-in user and an authorization dialog
 * otherwise.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.R;
import net.dorrerex.antepguide.UI.Activities.AddGuideItemActivity;
import net.dorrerex.antepguide.UI.Activities.MainActivity;

public class GuideFragment extends Fragment {

    private FragmentManager fm;
    /**
     * The page currently on screen, which the next hide/show switch hides.
     */
    private Fragment activeFragment;
    private Fragment homeFragment;
    private Fragment distinctiveFragment;
    private Fragment searchFragment;
    private Fragment nearFragment;
    private BottomNavigationView navView;
    private FloatingActionButton fab;
    /**
     * Picks the switching mode: false on a fresh start selects showAndHideBehaviour, and true
     * after restoration selects replaceBehaviour.
     */
    private boolean key = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each page is created once per GuideFragment instance and reused on every later switch.
        homeFragment = new GuideHomeFragment();
        distinctiveFragment = new GuideDistinctiveFragment();
        searchFragment = new GuideSearchFragment();
        nearFragment = new GuideNearFragment();
        fm = getChildFragmentManager();
        activeFragment = homeFragment;
        // onSaveInstanceState always writes an entry, so a recreated fragment gets a non-null
        // bundle here and key becomes true.
        if(savedInstanceState != null){
            key = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.guide_layout,container,false);
        //Views initializing
        navView = root.findViewById(R.id.nav_view);
        fab = root.findViewById(R.id.guide_fab);

        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The mode is set once in onCreate and stays the same for the life of this
                // instance.
                if (!key)
                    showAndHideBehaviour(item);
                else
                    replaceBehaviour(item);
                // Returning true marks the tapped item as selected in the bar.
                return true;
            }
        });

        // This call comes after the listener is set, so it runs the listener and puts the home
        // page in place before the user taps anything.
        navView.setSelectedItemId(R.id.navigation_home);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state is read from the static MainActivity.isLoggedIn at the moment of the
                // tap.
                if(MainActivity.isLoggedIn)
                    startActivity(new Intent(getContext(), AddGuideItemActivity.class));
                else
                    Util.showAuthorizationRequiredDialog(getActivity());
            }
        });
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This class never reads the value; the entry makes savedInstanceState non-null on
        // recreation, and that is what sets key in onCreate.
        outState.putString("key","0");
    }

    /**
     * Adds the chosen page under its tag the first time, then hides the active page and shows the
     * chosen one, so pages that already exist keep their views and state. For example, going from
     * home to distinctive adds tag "2", hides home and shows distinctive; going back to home finds
     * tag "1" and only changes which page is visible.
     */
    private void showAndHideBehaviour(MenuItem item){
        switch (item.getItemId()){
            case R.id.navigation_home:
                fab.show();
                if(fm.findFragmentByTag("1") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container,homeFragment, "1").commit();
                    activeFragment = homeFragment;
                }
                fm.beginTransaction().hide(activeFragment).show(homeFragment).commit();
                activeFragment = homeFragment;
                break;
            case R.id.navigation_distinctive:
                fab.hide();
                if(fm.findFragmentByTag("2") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container, distinctiveFragment, "2").commit();
                }
                fm.beginTransaction().hide(activeFragment).show(distinctiveFragment).commit();
                activeFragment = distinctiveFragment;
                break;
            case R.id.navigation_search:
                fab.hide();
                if(fm.findFragmentByTag("3") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container, searchFragment, "3").commit();
                }
                fm.beginTransaction().hide(activeFragment).show(searchFragment).commit();
                activeFragment = searchFragment;
                break;
            case R.id.navigation_near:
                fab.hide();
                if(fm.findFragmentByTag("4") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container, nearFragment, "4").commit();
                }
                fm.beginTransaction().hide(activeFragment).show(nearFragment).commit();
                activeFragment = nearFragment;
                break;
        }
    }

    /**
     * Adds the chosen page under its tag if it is missing, then replaces the container's content
     * with it, so the page shown before is removed from the container rather than hidden.
     */
    private void replaceBehaviour(MenuItem item){
        switch (item.getItemId()){
            case R.id.navigation_home:
                fab.show();
                if(fm.findFragmentByTag("1") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container,homeFragment, "1").commit();
                    activeFragment = homeFragment;
                }
                fm.beginTransaction().replace(R.id.guide_fragment_container,homeFragment).commit();
                activeFragment = homeFragment;
                break;
            case R.id.navigation_distinctive:
                fab.hide();
                if(fm.findFragmentByTag("2") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container, distinctiveFragment, "2").commit();
                }
                fm.beginTransaction().replace(R.id.guide_fragment_container,distinctiveFragment).commit();
                activeFragment = distinctiveFragment;
                break;
            case R.id.navigation_search:
                fab.hide();
                if(fm.findFragmentByTag("3") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container, searchFragment, "3").commit();
                }
                fm.beginTransaction().replace(R.id.guide_fragment_container,searchFragment).commit();
                activeFragment = searchFragment;
                break;
            case R.id.navigation_near:
                fab.hide();
                if(fm.findFragmentByTag("4") == null){
                    fm.beginTransaction().add(R.id.guide_fragment_container, nearFragment, "4").commit();
                }
                fm.beginTransaction().replace(R.id.guide_fragment_container,nearFragment).commit();
                activeFragment = nearFragment;
                break;
        }
    }
}
