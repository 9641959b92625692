/*
 * Hosts a four-page swipeable remote control, with a circle indicator tracking the current page.
 * The pager adapter picks each page's fragment from the connected device. With no device or no
 * "Samsung TV" service, every position gets the volume/channel page. Otherwise the model year
 * parsed from the model name selects a page set in which only position 0 varies by year, while
 * positions 1, 2 and 3 are the number pad, media and extra media pages. Page fragments are owned
 * by the child fragment manager.
 */
package com.jallaza.ssremotec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.samsung.SamsungService;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.webos.Samsung2014VolumeChFragment;
import com.jallaza.ssremotec.ui.webos.Samsung2015VolumeChFragment;
import com.jallaza.ssremotec.ui.webos.Samsung2016VolumeChFragment;
import com.jallaza.ssremotec.ui.webos.SamsungMediaEtcFragment;
import com.jallaza.ssremotec.ui.webos.SamsungMediaFragment;
import com.jallaza.ssremotec.ui.webos.SamsungNumberPadFragment;
import com.jallaza.ssremotec.ui.webos.SamsungVolumeChFragment;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Fragment that shows remocon board
 */
public class RemoconFragment extends Fragment {
    private SectionsPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    public RemoconFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.level1_fragment_remocon, container, false);
        // The child fragment manager ties the page fragments to this fragment, so they go away
        // with it.
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) view.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        // The indicator is attached after the pager has its adapter, since CirclePageIndicator
        // reads the page count from it.
        pageIndicator.setViewPager(viewPager);
        return view;
    }

    public ISmartTvProvider getSmartTvProvider() {
        // Requires the fragment to be attached; the application object itself serves as the TV
        // provider.
        return (ISmartTvProvider) getActivity().getApplication();
    }

    private Fragment createDefaultPageFragment(int position) {
        Fragment fragment;
        // Position 3 and any higher value fall through to the extra media page.
        if (position == 0) {
            fragment = new SamsungVolumeChFragment();
        } else if (position == 1) {
            fragment = new SamsungNumberPadFragment();
        } else if (position == 2) {
            fragment = new SamsungMediaFragment();
        } else {
            fragment = new SamsungMediaEtcFragment();
        }
        return fragment;
    }

    private Fragment createModelPageFragment(int position, int realYear) {
        Fragment fragment;
        if (position == 0) {
            // Only position 0 depends on the year: 14 picks the 2014 page, and any other value,
            // such as 15, picks the 2015 page.
            if (realYear == 14) {
                fragment = new Samsung2014VolumeChFragment();
            } else {
                fragment = new Samsung2015VolumeChFragment();
            }
        } else if (position == 1) {
            fragment = new SamsungNumberPadFragment();
        } else if (position == 2) {
            fragment = new SamsungMediaFragment();
        } else {
            fragment = new SamsungMediaEtcFragment();
        }
        return fragment;
    }

    private Fragment createPage2016Fragment(int position) {
        Fragment resultFragment;
        if (position == 0) {
            resultFragment = new Samsung2016VolumeChFragment();
        } else if (position == 1) {
            resultFragment = new SamsungNumberPadFragment();
        } else if (position == 2) {
            resultFragment = new SamsungMediaFragment();
        } else {
            resultFragment = new SamsungMediaEtcFragment();
        }
        return resultFragment;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment resultFragment;
            // FragmentPagerAdapter calls getItem only for positions not already in the fragment
            // manager, so the device seen when a page is first created decides that page until it
            // is recreated.
            ConnectableDevice device = RemoconFragment.this.getSmartTvProvider().getConnectedDevice();
            if (device == null) {
                resultFragment = new SamsungVolumeChFragment();
            } else {
                // Without a connected device or its Samsung TV service, every position, not only
                // 0, gets the volume/channel page.
                if (device.getServiceByName("Samsung TV") == null) {
                    resultFragment = new SamsungVolumeChFragment();
                } else {
                    // Both values come from the model name: the enum picks the page set, while
                    // realYear only chooses between the 2014 and 2015 volume pages.
                    SamsungService.ModelYear modelYear = SamsungService.parseModelYear(device.getModelName());
                    int realYear = SamsungService.toYear(device.getModelName());
                    switch (modelYear) {
                        case MODEL_20142015:
                            resultFragment = createModelPageFragment(position, realYear);
                            break;
                        case MODEL_2016:
                        // 2016 and later models share one page set.
                        case MODEL_2017_PLUS:
                            resultFragment = createPage2016Fragment(position);
                            break;
                        // Any other model year value uses the default set.
                        default:
                            resultFragment = createDefaultPageFragment(position);
                            break;
                    }
                }

            }

            return resultFragment;
        }

        @Override
        public int getCount() {
            // Fixed at four pages whatever the device.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 3 get a null title.
            String title = null;
            switch (position) {
                case 0: {
                    title = "SECTION 1";
                }
                break;

                case 1: {
                    title = "SECTION 2";
                }
                break;

                case 2: {
                    title = "SECTION 3";
                }
                break;

                case 3: {
                    title = "SECTION 4";
                }
                break;
            }
            return title;
        }
    }
}
