/*
 * Shows a scrollable program guide for a connected Samsung TV: a 24-hour time header, one name
 * cell per channel and a row of program blocks placed by start time and length. onCreateView reads
 * the current time, builds the header, registers this fragment as channel and guide listener and
 * asks the service for the channel list. onChannelUpdated then queues the channels, and the
 * handler requests one channel's guide at a time; each onRetrieveGuide, or an empty guide URL,
 * posts the next request. When the queue is empty the grid scrolls to the current minute, the wait
 * dialog closes and a once-a-minute message moves the current-time line. Tapping a channel name
 * sends that channel to the TV, and another button sends the guide key with a ten-second time-out.
 */
package com.jallaza.ssremotec.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.Samsung2013TVMainService;
import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.samsung.ISamsungChannelListener;
import com.connectsdk.service.samsung.ISamsungGuideListener;
import com.connectsdk.service.samsung.Keycode;
import com.connectsdk.service.samsung.TvChannel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jallaza.ssremotec.IBillingManager;
import com.jallaza.ssremotec.ISmartTvProvider;
import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.ui.common.BaseRemoteFragment;
import com.jallaza.ssremotec.util.LogUtil;
import com.jallaza.ssremotec.util.tinacbilling.IItemInfo;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The service type argument fixes what getService returns here; the three listener interfaces make
 * this fragment the target of its own clicks and of the service's channel-list and guide
 * callbacks.
 */
public class ChannelGuideFragment extends BaseRemoteFragment<Samsung2013TVMainService> implements View.OnClickListener, ISamsungChannelListener, ISamsungGuideListener {
	private final static String	LOG_TAG			= "SS.Channel";
	
	/**
	 * Queue of channels whose guides are still to be requested. It is the very list handed to
	 * onChannelUpdated, and each 10001 message removes its first element, so the list empties as
	 * loading proceeds.
	 */
	List<TvChannel> channelList;
	/**
	 * Channels already requested, keyed by TvChannel.getName(); onClick looks a tapped name cell's
	 * tag up here, and a key with no entry sends nothing.
	 */
	Map<String, TvChannel> channelsByName = new HashMap<String,TvChannel>();
	ViewGroup guideContainer;
	ViewGroup guideNameColumn;

	
	ProgressDialog progressDialog;
	
	// 10001: load the next channel's guide, 10002: guide request timed out, 10003: move the current-time line
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001: {
				if( channelList.isEmpty() ) {
					// Loading is done: scroll so the current minute's position, measured from the
					// first hour column, is at the left edge. E.g. channelWidth 200 and minute 30
					// give 200 * 30 / 60 = 100 pixels; then the minute updates start.
					guideScroller.smoothScrollTo( (int)(channelWidth * currentMinute / 60.0f), 0);
					progressDialog.dismiss();
					this.sendEmptyMessageDelayed(10003, 60000L);
				} else {
					// Only one guide request is in flight at a time; the next 10001 comes from
					// onRetrieveGuide or onNewGuideUrl once this channel has answered.
					TvChannel item = channelList.remove(0);
					LogUtil.log(LOG_TAG, "channel : " + item.toString() );
					channelsByName.put( item.getName(), item);
					Samsung2013TVMainService service = getService();
					// With no service no request goes out and nothing posts 10001 again, so the
					// chain stops here.
					if( service != null)
						service.getAllGuideList(item);
				}
			}
				break;
			case 10002: {
				// Posted ten seconds after the guide key. The dialog is closed first, and the
				// alert is built only while the activity is alive and the fragment attached, so it
				// has a live window to show in.
				if ( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
				FragmentActivity activity = ChannelGuideFragment.this.getActivity();
				if( null != activity && !activity.isFinishing() && !ChannelGuideFragment.this.isDetached() ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.guide_refresh);
					// The OK listener is empty; the button's default dismissal is all it does.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();			
				}
					
			}
				break;
			case 10003: {
				// Reschedules itself every minute while the timeline view exists; once the
				// fragment is detached no further update is scheduled.
				if( timelineView != null && !ChannelGuideFragment.this.isDetached() ) {
					Calendar today = Calendar.getInstance();
					
					int min = today.get(Calendar.MINUTE);
					int hour24 = today.get(Calendar.HOUR_OF_DAY);
					// Minutes since the header's first hour, which wraps at midnight like the header.
					int deltaMin = ((hour24 - startHour + 24) % 24) * 60 + min;
					
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timelineView.getLayoutParams();
					// E.g. startHour 22 at 01:15 gives ((1 - 22 + 24) % 24) * 60 + 15 = 195
					// minutes, so the line sits 3.25 hour widths from the start of the grid.
					lp.leftMargin = (int) (channelWidth * (deltaMin / 60.0f));
					timelineView.setLayoutParams(lp);
					guideScroller.invalidate();
					this.sendEmptyMessageDelayed(10003, 60000L);
				}
			}
				break;
			}
		};
	};
	/**
	 * Parent passed to onCreateView; rows are inflated against it with attachToRoot false, so
	 * their layout attributes resolve without being added to it.
	 */
	private ViewGroup rootContainer;

	@Override
	protected String getServiceName() {
		return "Samsung2013TVMainService";
	}

	/**
	 * Loads the banner only when the billing item reports it is not billable, and hides it
	 * otherwise. The application object must implement IBillingManager or the cast throws; with no
	 * activity the banner is left as inflated.
	 */
	private void setupAdBanner(View v) {
		AdView messageAd = (AdView) v.findViewById(R.id.ad_smart_remote_banner);
		AdRequest adRequest = new AdRequest.Builder().build();

		FragmentActivity activity = getActivity();
		if( activity != null ) {
			IBillingManager billingApp = (IBillingManager) activity.getApplication();
			IItemInfo itemInfo = billingApp.getItemInfo();
			if (!itemInfo.isBillable()) {
				messageAd.loadAd(adRequest);
			} else {
				messageAd.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootContainer = container;
		View v = inflater.inflate(R.layout.fragment_guide_list, container, false);
		setupAdBanner(v);
		v.findViewById(R.id.btn_refresh).setOnClickListener(this);
		v.findViewById(R.id.btn_open_tv_guide).setOnClickListener(this);
		guideContainer = (ViewGroup) v.findViewById(R.id.guide_container);
		guideNameColumn = (ViewGroup) v.findViewById(R.id.guide_container_name_column);
		 
		ViewGroup containerTimeTitleView = (ViewGroup) v.findViewById(R.id.guide_time_table);
		final Samsung2013TVMainService service = getService();
		// Without a service or a matching current time the view is returned bare: no listeners, no
		// channel request, no dialog and no time header.
		if( null != service ) {
			if( loadCurrentTime() ) {
				service.registerChannelListListener(this);
				service.registerSamsungGuideListener(this);
				// The answer arrives through onChannelUpdated, which starts the per-channel guide
				// requests.
				service.getChannelList();
				FragmentActivity activity = getActivity();
				if( activity != null && !activity.isFinishing() ) {
					// Indeterminate and not cancelable; it closes when the channel queue empties,
					// when the channel list comes back empty, or in onDestroyView.
					progressDialog = ProgressDialog.show(ChannelGuideFragment.this.getActivity(), "", ChannelGuideFragment.this.getString(R.string.wait_response), true, false);
					
					final HorizontalScrollView horizontalTimeScroller = (HorizontalScrollView) v.findViewById(R.id.guide_time_table_scroll);
					// Returning true consumes every touch, so the header cannot be dragged on its
					// own and moves only with the grid below.
					horizontalTimeScroller.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});

					guideScroller = (HorizontalScrollView) v.findViewById(R.id.guide_container_scroller);
					// Copies the grid's scroll offset to the header so the hour cells stay above
					// the program blocks they label.
					guideScroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
						@Override
						public void onScrollChanged() {
						    int scrollY = guideScroller.getScrollY();
						    int scrollX = guideScroller.getScrollX();
						    horizontalTimeScroller.scrollTo(scrollX, scrollY);
						}
					});
					timelineView = v.findViewById(R.id.current_timeline);
					// Sets channelWidth and needs currentDate and startHour from loadCurrentTime,
					// so it must run after that call and before any row or timeline position is
					// computed.
					buildTimeHeader( inflater, container, containerTimeTitleView);
				}
			}
		}
		return v;
	}
	/**
	 * Time of the last loadCurrentTime call; the header's date labels start from it.
	 */
	Date currentDate;
	/**
	 * Date part as yyyy-MM-dd; addChannelRow compares each program's date with it to find the
	 * program's day offset.
	 */
	String currentDateText;
	
	/**
	 * Hour, 0 to 23, at which the header's first column starts; every horizontal position is
	 * measured from it.
	 */
	int startHour;
	/**
	 * Minute within that first hour, used for the first scroll and the first timeline position.
	 */
	int currentMinute;
	
	/**
	 * Formats now as yyyy-MM-dd_HH:mm:ss and splits it with timePattern, whose single '.' accepts
	 * the underscore; group 1 gives the date, group 2 the hour and group 3 the minute. Returns
	 * false only when the text does not match, leaving the previous values in place.
	 */
	private boolean loadCurrentTime() {
		boolean result = true;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		currentDate = new Date(System.currentTimeMillis());
		String currentDateTimeString = df.format(currentDate);
		Matcher m = timePattern.matcher(currentDateTimeString);
		if (m.matches() && m.groupCount() == 3) {
			currentDateText = m.group(1);
			startHour = Integer.parseInt(m.group(2));
			currentMinute = Integer.parseInt(m.group(3));
		} else {
			result = false;
		}
		return result;
	}
	/**
	 * Pixel width that stands for one hour in both the header and the program rows; a program's
	 * width and offset are hours times this value.
	 */
	float channelWidth;
	/**
	 * Adds one invisible cell of that width, then 24 hour cells from startHour, wrapping to 0
	 * after 23. A date shows on the first cell and on each 0:00 cell, e.g. startHour 22 gives
	 * 22:00 with today's date, 23:00, then 0:00 with the next day's date, and so on up to 21:00.
	 */
	private void buildTimeHeader(LayoutInflater inflater, ViewGroup container, ViewGroup containerTimeTitleView) {
		channelWidth = this.getResources().getDimension(R.dimen.ch_guide_width);
		View chItem = inflater.inflate(R.layout.guideitem_tv_channel_column_item, container, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)channelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		chItem.setLayoutParams(lp);
		chItem.setVisibility(View.INVISIBLE);
		containerTimeTitleView.addView(chItem);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date dayCursor = new Date();
		dayCursor.setTime(currentDate.getTime());
		
		int temp = startHour;
		for( int i =0 ; i<24; i++ ) {
			chItem = inflater.inflate(R.layout.guideitem_tv_channel_column_item, container, false);
			TextView txtDate = (TextView) chItem.findViewById(R.id.txt_date);
			TextView txtHour = (TextView) chItem.findViewById(R.id.txt_hour);
			lp = new LinearLayout.LayoutParams((int)channelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			chItem.setLayoutParams(lp);
			
			if( i == 0 || (temp % 24) == 0) {
				txtDate.setText(dateFormat.format(dayCursor));
				// Advance one day, 1000*60*60*24 = 86,400,000 ms, which fits in an int, so the
				// next date label shows the following day.
				dayCursor.setTime(dayCursor.getTime()+1000*60*60*24);
			} 
			txtHour.setText(String.format("%d:00", temp++));
			containerTimeTitleView.addView(chItem);
			// The increment above can reach 24; this folds it back to 0 before the next label and
			// wrap test. Hours print unpadded, e.g. 0:00 and 9:00.
			temp %= 24;
		}
	}
	
	static final List<String> debugChannelNames = new ArrayList<String>();
	static final List<String> debugProgramNames = new ArrayList<String>();
	static final Random random = new Random();
	static {
		debugChannelNames.add("BBC");
		debugChannelNames.add("ABC");
		debugChannelNames.add("NBC");
		debugChannelNames.add("FOX");
		debugChannelNames.add("PBS");
		debugChannelNames.add("CW");
		debugChannelNames.add("MNT");
		
		debugProgramNames.add("Christmas City");
		debugProgramNames.add("Rise of the Guardians");
		debugProgramNames.add("Pointless");
		debugProgramNames.add("Teleshopping");
		debugProgramNames.add("The Official Top 40");
		debugProgramNames.add("Christmas No.1 Contenders 2016");
		debugProgramNames.add("CSI: Miami");
	}

    /**
     * Adds the channel's name cell to containerChannel and a row of program blocks to
     * containContentView, so both columns gain one entry per call in the same order. getActivity
     * must be non-null here.
     */
    private void addChannelRow(ChInfo ch, ViewGroup containContentView, ViewGroup containerChannel, boolean debug) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		getResources().getDisplayMetrics();

		ViewGroup channelView = (ViewGroup) inflater.inflate(R.layout.guideitem_tv_channel_title_item, rootContainer, false);
		// The trimmed channel number becomes the tag that onClick reads back as the lookup key
		// into channelsByName.
		channelView.setTag( ch.channelNumber.trim() );
		TextView txtChName = (TextView) channelView.findViewById(R.id.txt_ch_name);
		TextView txtChNumber = (TextView) channelView.findViewById(R.id.txt_ch_number);
		txtChName.setText(ch.channelName.trim());
		txtChNumber.setText(ch.channelNumber.trim());
		containerChannel.addView(channelView);
		channelView.setOnClickListener( this );
		
		if( debug ) {
			int index = random.nextInt(debugChannelNames.size());
			txtChName.setText( debugChannelNames.get(index));
		}
		if( timelineView != null ) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timelineView.getLayoutParams();
			// The shared params object is changed in place without setLayoutParams, so the new
			// margin takes effect at the timeline's next layout pass.
			lp.leftMargin = (int)(channelWidth*(currentMinute/60.0f));
		}
		ViewGroup channelLine = (ViewGroup) inflater.inflate(R.layout.guideitem_tv_channel_line, rootContainer, false);
    	for ( ProgramInfo program : ch.programs ) {
    		View programView = inflater.inflate(R.layout.guideitem_tv_channel_item, rootContainer, false);

    		TextView txtProgramName = (TextView)programView.findViewById(R.id.ch_name);
    		TextView txtProgramTime = (TextView)programView.findViewById(R.id.ch_time);
    		
    		float offsetHour = 0;
    		// yyyy-MM-dd strings are fixed width and zero padded, so compareTo orders them by
    		// date; any later date counts as exactly one day ahead and any earlier date as one day
    		// behind.
    		int tmp = currentDateText.compareTo( program.date );
    		if( tmp < 0 ) {
    			offsetHour = 24;
    		} else if ( tmp > 0 ) {
    			offsetHour = -24;
    		}

    		// Hours from the header's first column. E.g. startHour 22 and a next-day program at
    		// 00:30 lasting 90 minutes: 24 + (0 - 22) + 0.5 = 2.5, so it starts 2.5 widths in and
    		// is 1.5 widths wide, under the 0:00 header cell.
    		float startTime = offsetHour + (program.startHour - startHour) + program.startMinute/60.0f ;
    		float duration = program.duration / 60.0f;

    		int width = (int)(channelWidth * duration);
    		
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.leftMargin = (int)(channelWidth * startTime);
    		programView.setLayoutParams(lp);
    		txtProgramName.setText(program.title);
    		// Start time padded to two digits, e.g. 7:05 shows as 07:05.
    		txtProgramTime.setText(String.format("%02d:%02d", program.startHour, program.startMinute));
    		if( debug ) {
    			int index = random.nextInt(debugProgramNames.size());
    			txtProgramName.setText( debugProgramNames.get(index));
    		}
    		channelLine.addView(programView);
    	}
    	containContentView.addView(channelLine);
	}
	View timelineView;
	HorizontalScrollView guideScroller;
	
	@Override
	public void onDestroyView() {
		Samsung2013TVMainService service = getService();
		if( null != service ) {
			service.registerChannelListListener(null);
			service.registerSamsungGuideListener(null);
		}
		// Pending loads, time-outs and minute updates end with the view, and so does the wait
		// dialog that the loads would have closed; a new view loads the guide again.
		handler.removeCallbacksAndMessages(null);
		if( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}
		// channelList is the list the service handed over, so this empties that list object too.
		if( null != channelList) {
			channelList.clear();
		}
		if( channelsByName != null ) {
			channelsByName.clear();
		}
		super.onDestroyView();
	}

	@Override
	public void onRetrieveGuide(String guideXml) {
		parseGuideXml(guideXml);
		LogUtil.log(LOG_TAG, "onRetrieveGuide : " + guideXml);
		handler.sendEmptyMessageDelayed(10001, 10L);
	}

	@Override
	public void onNewGuideUrl(String str) {
		LogUtil.log(LOG_TAG, "url : " + str);
		// A missing guide URL means no onRetrieveGuide will come for this channel, so the chain
		// advances here; with a URL it waits for the guide text.
		if( str == null || str.isEmpty() ) {
			handler.sendEmptyMessageDelayed(10001, 10L);
		}
	}

	@Override
	public void onChannelUpdated(List<TvChannel> channelList) {
		// An empty or null list ends loading at once by closing the dialog; otherwise the queue is
		// replaced and loading starts without delay.
		if ( channelList != null && !channelList.isEmpty()) {
			for( TvChannel channel : channelList) {
				LogUtil.log(LOG_TAG, "onChannelUpdated : " + channel.getName() );
			}
			if( this.channelList != null ) {
				this.channelList.clear();
			}
			channelsByName.clear();
			this.channelList = channelList; 
			handler.sendEmptyMessage( 10001 );
		} else
			progressDialog.dismiss();
	}
	
	/**
	 * Each AllProgramInformation element overwrites ch, so only the last one's number, name and
	 * DateCount survive; no such element or a DateCount of 0 ends the method before any row is
	 * added. Time entries under every Date element are then appended to that one channel. Parse
	 * errors are printed, and the row is still built from whatever ch holds. Every path returns
	 * null; the row is added as a side effect. Synchronized, so two guides are never parsed at
	 * once.
	 */
	private synchronized ChInfo parseGuideXml(String guideXml) {
			ChInfo ch = null;
		    try {
		        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		        try {
		            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        } catch (ParserConfigurationException ignored) {
		            // the platform parser does not support these features
		        }
		        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(guideXml)));
		 
		        doc.getDocumentElement().normalize();
		 
		        NodeList allProgram = doc.getElementsByTagName("AllProgramInformation");
		 
		        for (int temp = 0; temp < allProgram.getLength(); temp++) {
		 
		            Node nNode = allProgram.item(temp);
		 
		            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		                Element eElement = (Element) nNode;

		                // item(0) is null when a tag is absent, and the resulting exception is
		                // caught below, skipping the rest of the parse.
		                String dispChNum = eElement.getElementsByTagName("DispChNum").item(0).getTextContent();
		                String dispChName = eElement.getElementsByTagName("DispChName").item(0).getTextContent();
		                String dateCount = eElement.getElementsByTagName("DateCount").item(0).getTextContent();

		                ch = new ChInfo();
		                ch.channelName = dispChName;
		                ch.channelNumber = dispChNum;
		                ch.dateCount = Integer.parseInt(dateCount);
		                ch.programs = new ArrayList<ProgramInfo>();
		            }
		        }
		        if( ch == null || ch.dateCount == 0 ) {
		        	return null;
		        }
		        // Searched from the document root, so Date elements anywhere in the guide count.
		        NodeList dateList = doc.getElementsByTagName("Date");
		        for (int temp = 0; temp < dateList.getLength(); temp++) {
		            Node nNode = dateList.item(temp);
		            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		            	Element eElement = (Element) nNode;
		            	NodeList timeList = eElement.getElementsByTagName("Time");
		            	parseProgramNodes(ch.programs, timeList);
		            }
		        }

		    } catch (Exception e) {
		        e.printStackTrace();
		    }

		    if( ch != null ) {
		    	getContext().getApplicationInfo();
				addChannelRow(ch, guideContainer, guideNameColumn, false);
		    }
			return null;
	}
	
	/**
	 * Appends one ProgramInfo per Time element whose StartTime and EndTime both match timePattern,
	 * in document order; entries that fail are dropped without notice.
	 */
	private static void parseProgramNodes(List<ProgramInfo> programs, NodeList timeList) {
        for (int temp = 0; temp < timeList.getLength(); temp++) {
            Node nNode = timeList.item(temp);
 
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                
                String startTime = getChildText(eElement, "StartTime");
				String title = getChildText(eElement, "Title");
				String detailInfo = getChildText(eElement, "DetailInfo");
				String endTime = getChildText(eElement, "EndTime");

                // An entry with a missing or unreadable time has no place in the row.
                ProgramInfo program = startTime == null || endTime == null ? null : createProgramInfo(title, detailInfo, startTime, endTime);
               
                if (program != null) {
                    programs.add(program);
                }
            }
        }
	}
	
	/**
	 * Returns the trimmed text of the first descendant with that tag name at any depth, not only a
	 * direct child, or null when the element is null or has no such descendant.
	 */
	private static String getChildText(Element eElement, String name) {
		String temp = null;
		if(eElement != null) {
			NodeList nodeList = eElement.getElementsByTagName(name);
			if(nodeList.getLength() > 0 ) {
				Node node = nodeList.item(0);
				if(node != null)
					temp = node.getTextContent().trim();
			}
		}
		return temp;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_open_tv_guide: {
			ISmartTvProvider tvProvider = this.getTvProvider();
			if(tvProvider != null ) {
				ConnectableDevice tv = tvProvider.getConnectedDevice();
				if( tv != null ) {
					// The service registered under this name must be a Samsung2013TVRemoteService
					// or the cast throws.
					Samsung2013TVRemoteService service = (Samsung2013TVRemoteService) tv.getServiceByName("Samsung TV");
					if ( service != null ) {
						service.sendKeyCode(Keycode.KEY_GUIDE, null);
						progressDialog = ProgressDialog.show(ChannelGuideFragment.this.getActivity(), "", ChannelGuideFragment.this.getString(R.string.wait_response), true, false);
						// The wait dialog stays up until this 10002 fires ten seconds later, or
						// until the view is destroyed.
						handler.sendEmptyMessageDelayed(10002, 10000L);
					}
				}
			}
			
			break;
		}
		case R.id.btn_refresh: {
			// Old rows and name cells are removed before the new channel list arrives, since each
			// guide response only appends.
			if( guideContainer != null )
				guideContainer.removeAllViews();
			if( guideNameColumn != null )
				guideNameColumn.removeAllViews();
			progressDialog = ProgressDialog.show(ChannelGuideFragment.this.getActivity(), "", ChannelGuideFragment.this.getString(R.string.wait_response), true, false);

			Samsung2013TVMainService service = getService();
			if( null != service ) {
				service.registerChannelListListener(this);
				service.registerSamsungGuideListener(this);
				service.getChannelList();
				// Updates startHour, currentMinute and currentDateText, by which the new rows and
				// the timeline are placed; the header cells are not rebuilt.
				if( this.loadCurrentTime() ) {
				}
			}
			
			break;
		}
		case R.id.ch_title: {
			// The tag set in addChannelRow, the trimmed channel number, is the key into
			// channelsByName.
			String channelName = (String) v.getTag();
			LogUtil.log(LOG_TAG, "click : " + channelName);
			TvChannel channel = channelsByName.get(channelName);
			if( null != channel ) {
				sendChannelToTv( channel );
			}
			break;
		}
		
		}
	}
	public void sendChannelToTv(TvChannel item) {
		StringBuilder xmlBuilder = new StringBuilder();
		// The markup is written as &lt;/&gt; entities, so the string passed to setChannel is
		// escaped text, not raw XML. The channel values are appended as they are.
		xmlBuilder.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;");
		xmlBuilder.append("&lt;Channel&gt;");
		xmlBuilder.append("&lt;ChType&gt;").append(item.getTypeApi()).append("&lt;/ChType&gt;");
		xmlBuilder.append("&lt;MajorCh&gt;").append(item.getMajor()).append("&lt;/MajorCh&gt;");
		xmlBuilder.append("&lt;MinorCh&gt;").append(item.getMinor()).append("&lt;/MinorCh&gt;");
		xmlBuilder.append("&lt;PTC&gt;").append(item.getPtc()).append("&lt;/PTC&gt;");
		xmlBuilder.append("&lt;ProgNum&gt;").append(item.getProgNum()).append("&lt;/ProgNum&gt;");
		xmlBuilder.append("&lt;/Channel&gt;");
		
		// Without a service the built string is dropped and nothing is sent.
		Samsung2013TVMainService service = getService();
		if( null != service ) {
			service.setChannel(xmlBuilder.toString());
		}
	}
	/**
	 * Group 1 is the yyyy-MM-dd date, group 2 the two-digit hour and group 3 the minute; seconds
	 * must be present but are not captured, and the single '.' accepts any one separator such as
	 * T, a space or an underscore. Shared by loadCurrentTime and createProgramInfo.
	 */
	private static Pattern timePattern = Pattern.compile( "([\\d]{4}\\-[\\d]{2}\\-[\\d]{2}).([\\d]{2})\\:([\\d]{2})\\:[\\d]{2}");
	
	/**
	 * Returns null unless both times match; groupCount reports the pattern's three groups, so the
	 * test rests on matches(). Duration is in minutes. For an end date on the next day the first
	 * differing digits differ by one, e.g. 19 vs 20 gives '1' - '2' = -1, so 24 hours are added to
	 * the end: 23:30 to 00:45 gives (24*60 + 45) - (23*60 + 30) = 75.
	 */
	static ProgramInfo createProgramInfo(String title, String subTitle, String startTime, String endTime) {
		ProgramInfo program = null;
		Matcher startTimeMatcher = timePattern.matcher(startTime);
		Matcher endTimeMatcher = timePattern.matcher(endTime);
		if (startTimeMatcher.matches() && startTimeMatcher.groupCount() == 3 &&
			endTimeMatcher.matches() && endTimeMatcher.groupCount() == 3 ) {
			String startDate = startTimeMatcher.group(1);
			int startHour = Integer.parseInt(startTimeMatcher.group(2));
			int startMinute = Integer.parseInt(startTimeMatcher.group(3));
			
			String endDate = endTimeMatcher.group(1);
			int endHour = Integer.parseInt(endTimeMatcher.group(2));
			int endMinute = Integer.parseInt(endTimeMatcher.group(3));
				
			int tmp = startDate.compareTo(endDate); 
			if( tmp != 0 ) {
				if( tmp == -1 ) {
					endHour += 24;
				}
			}
			int duration = endHour*60 + endMinute - (startHour*60+startMinute);
			program = new ProgramInfo(startDate, startHour, startMinute, duration, title, subTitle);
		}
		return program;
	}
	/**
	 * Channel data from one guide response: number and name from DispChNum and DispChName, the
	 * DateCount value, and the programs gathered from its Time entries.
	 */
	public static class ChInfo {
		String channelNumber;
		String channelName;
		int dateCount;
		List<ProgramInfo> programs;
	}
	/**
	 * One program block: date is its start date as yyyy-MM-dd, startHour runs 0 to 23, duration is
	 * in minutes from createProgramInfo, and subTitle holds the DetailInfo text.
	 */
	public static class ProgramInfo {
		public ProgramInfo() { }
		public ProgramInfo(String startDate, int startHour, int startMinute, int duration, String title, String subTitle) {
			this.date = startDate;
			this.startHour = startHour;
			this.startMinute = startMinute;
			this.duration = duration;
			this.title = title;
			this.subTitle = subTitle;
		}
		String date;
		int startHour;
		int startMinute;
		int duration;
		String title;
		String subTitle;
		@Override
		public String toString() {
			return "ChInfo [startDate=" + date + "T"+startHour+":"+startMinute+", duration="+duration+", title=" + title + ", subTitle=" + subTitle + "]";
		}
	}


}
