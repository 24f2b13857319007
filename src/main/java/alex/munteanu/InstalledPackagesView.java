/*
 * Lists every installed package plus an entry for active calls, and lets the user set per package
 * a screen-on lock, a rotation lock, a brightness level and two screen-filter flags. onCreate
 * loads six string lists from a private SharedPreferences file, binds an empty adapter and starts
 * a background thread. On that thread getPackages builds and sorts InstalledPkg rows from those
 * lists, and returnRes copies them into the adapter on the UI thread. Each tap handler edits an
 * InstalledPkg and its matching list, then redraws the adapter. If SimpleService.ServiceIsRunning
 * is set, it copies the whole list into the running SimpleService instance, and it writes the
 * lists back to preferences. Menu items clear groups of lists the same way and then rerun onCreate
 * to rebuild the screen from the saved state.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ListActivity supplies the ListView that setListAdapter fills and the onListItemClick callback
 * used for the screen-on lock toggle.
 */
public class InstalledPackagesView extends ListActivity{
	/**
	 * Shown by onCreate while the background scan runs; returnRes and onDestroy dismiss it.
	 */
	private ProgressDialog m_ProgressDialog = null; 
	/**
	 * Its backing list is the one created in onCreate; every row view and row tap handler goes
	 * through it.
	 */
	private PkgAdapter m_adapter;
	/**
	 * Wraps getPackages so it can run on the thread started in onCreate.
	 */
	private Runnable viewPackages;
	/**
	 * Reassigned by getPackages on the background thread and read by returnRes on the UI thread;
	 * after that reassignment it is no longer the adapter's list.
	 */
	private ArrayList<InstalledPkg> m_packages = null;
	/**
	 * Per-package settings keyed by package name and loaded in onCreate. Pkg_list marks the
	 * screen-on lock and Rotation_list the rotation lock. Apps_Bright_Name and Apps_Bright_Value
	 * are parallel lists: the value at index i is the brightness, as a decimal string, for the
	 * name at index i.
	 */
	private ArrayList<String> Pkg_list,Apps_Bright_Name,Apps_Bright_Value,Rotation_list;
	/**
	 * Package names whose screen filter or filter-off option is ticked in the brightness dialog.
	 */
	private ArrayList<String> ScreenFilter_list,ScreenFilterOff_list;
	
	/**
	 * Set from SimpleService.getIService() just before each sync; its public lists are then
	 * cleared and refilled from this activity's copies.
	 */
	private SimpleService IService;

	/*Shared preferences*/
   public static final String SHARED_PREFS_FILE = "shared_prefs_file";
   /**
    * Preference keys in SHARED_PREFS_FILE; each key holds one list turned into a string by
    * ObjectSerializer. SEL_APPS holds Pkg_list.
    */
   public static final String SEL_APPS					  =	"selected_apps";
   /**
    * The name and value lists sit under separate keys but are always written together by
    * SaveBrightnessValues, so their indexes still match when reloaded.
    */
   public static final String SH_Apps_Bright_Name		  =	"Apps_Bright_Name";
   public static final String SH_Apps_Bright_Value 		  =	"Apps_Bright_Value";
   public static final String SH_Apps_Rotation	 		  =	"Apps_Rotation";
   public static final String SH_Apps_ScreenFilter 		  =	"Apps_Screen_Filter";
   public static final String SH_Apps_ScreenFilterOff 	  =	"Apps_Screen_Filter_Off";
   public static final String SH_light_values_list        = "light_values_list";
   public static final String SH_dyn_filter_values_list   = "dyn_filter_values_list";
   
    
	/**
	 * Binds InstalledPkg rows and attaches the rotation and brightness tap handlers. The handlers
	 * capture the row's InstalledPkg, so they edit the model object rather than the recycled view,
	 * then ask the adapter to redraw.
	 */
	private class PkgAdapter extends ArrayAdapter<InstalledPkg> {
    	/**
    	 * Brightness chosen in the currently open dialog: -1 means default, -2 automatic, any
    	 * other value is slider progress. One field serves every row, and each dialog resets it
    	 * from its own package when it opens.
    	 */
    	int BrVal;
        private ArrayList<InstalledPkg> items;

        /**
         * Keeps its own reference to the list passed in, which getView indexes by position.
         */
        public PkgAdapter(Context context, int textViewResourceId, ArrayList<InstalledPkg> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        /**
         * convertView is reused when given, so every field in the row, including the background
         * colour and both tap listeners, is set again on each call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, so the row takes no layout parameters from the
                    // list.
                    v = vi.inflate(R.layout.row, null);
                }
                final InstalledPkg o = items.get(position);
                if (o != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView bt = (TextView) v.findViewById(R.id.bottomtext);

                        
                        TextView bt2 = (TextView) v.findViewById(R.id.bottomtext2);
                        TextView rt = (TextView) v.findViewById(R.id.orientation_text);
                        ImageView ic = (ImageView) v.findViewById(R.id.icon);  
                        ImageView is = (ImageView) v.findViewById(R.id.status);
                        final ImageView ib = (ImageView) v.findViewById(R.id.brightness);
                        final ImageView ir = (ImageView) v.findViewById(R.id.rotation);
                        
                       
                        // Row 0 is the call entry inserted by getPackages. Because rows are
                        // recycled, every other position must reset the colour explicitly, or the
                        // grey would leak into them.
                        if(position==0)
                           v.setBackgroundColor(Color.DKGRAY);
                        else
                           v.setBackgroundColor(Color.BLACK);
            			
                        // setOnClickListener replaces the previous listener on each bind, so a
                        // recycled row's icon acts on the package it now shows.
                        ir.setOnClickListener(new OnClickListener() {
    						public void onClick(View view) {
    							// Toggles rotation between 1 and 0. Each icon is made by inflating
    							// a throwaway row and taking the drawable its ImageView decodes,
    							// and is stored on the InstalledPkg so getView can show it later.
    							if(o.getRotation()==1)
    							{
    								o.setRotation((byte)0);
                
    								LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    								View vv = vi.inflate(R.layout.row, null);
                    
    								ImageView image = (ImageView) vv.findViewById(R.id.rotation);
    								image.setImageResource(R.drawable.norotate_off);
    								o.setRotationIcon(image.getDrawable());
    								// remove drops only the first match; the add in the other
    								// branch runs only when rotation was 0, so the name is entered
    								// once per toggle.
    								Rotation_list.remove(o.getPkgName());
    							}
    							else
    							{
    								o.setRotation((byte)1);
                
                    				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    				View vv = vi.inflate(R.layout.row, null);
                    
                    				ImageView image = (ImageView) vv.findViewById(R.id.rotation);
                    				image.setImageResource(R.drawable.norotate_on);
                    				o.setRotationIcon(image.getDrawable());
                    				Rotation_list.add(o.getPkgName());
    							}           				
    							m_adapter.notifyDataSetChanged();
    							
    							// The service keeps its own list, which is cleared and refilled so
    							// it sees the change without reloading preferences. Preferences
    							// are saved whether or not the service runs, so the setting is
    							// kept for later.
    							if (SimpleService.ServiceIsRunning == true)
    		                    {
    		            			IService = SimpleService.getIService();
    		                		IService.Rotation_list.clear();
    		                		IService.Rotation_list.addAll(Rotation_list);         	              		
    		            		}
    							
    							SaveRotationValues();                				          				
    						}		            				            		
            		});   
                                                
                        // Opens a dialog to edit this package's brightness and both filter flags;
                        // the package and the lists change only on OK or Clear, never on Cancel.
                        ib.setOnClickListener(new OnClickListener() {
        	            	public void onClick(View view) 
        	            	{    		            				    		            				
	        	            	// Starts from the package's stored value; the slider and the OK
	        	            	// button work on this copy.
	        	            	BrVal=o.getBrightness();
	        	            	Dialog dialog = new Dialog(InstalledPackagesView.this);
	        	            	dialog.setContentView(R.layout.brightness_activity);
			                	dialog.setTitle("Brightness set");
			                	dialog.setCancelable(true);	
			                	
		            	        TextView text = (TextView) dialog.findViewById(R.id.seekbarvalue);
			                	// The label shows the sentinel -1 as Default; -2 is relabelled
			                	// below once the Auto checkbox is set.
			                	if(BrVal==-1)
			                		text.setText("Default");
			                	else
			                	    text.setText(String.valueOf(BrVal));
			                		                	
			                	ImageView img = (ImageView) dialog.findViewById(R.id.ImageView01);
			                	img.setImageResource(R.drawable.brightness);
			                	
			                	final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);	
			                	final TextView seekBarValue = (TextView) dialog.findViewById(R.id.seekbarvalue);
			                	// The negative sentinels lie outside the SeekBar range, and
			                	// ProgressBar clamps them, so the slider starts at its minimum for
			                	// Default and Auto.
			                	seekBar.setProgress(BrVal);
			                	seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {								
									public void onStopTrackingTouch(SeekBar seekBar) {
									}								
									public void onStartTrackingTouch(SeekBar seekBar) {
									}	
									public void onProgressChanged(SeekBar seekBar, int progress,
											boolean fromUser) {
										// Any slider move overwrites BrVal with a real level. For
										// example, dragging to 120 turns a stored -1 into 120, and
										// OK will then save 120.
										seekBarValue.setText(String.valueOf(progress));
										BrVal=progress;
									}
								});
			                	
			                	final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.autobright_checkbox);			                	
			                	
			                	final CheckBox checkbox_filter = (CheckBox) dialog.findViewById(R.id.screenfilter_checkbox);	
			                	final CheckBox checkbox_filteroff = (CheckBox) dialog.findViewById(R.id.screenfilteroff_checkbox);
			                	// Auto (-2) ticks the checkbox and disables the slider, so no
			                	// level can be picked while automatic brightness is chosen.
			                	if(BrVal==-2)
			                	{
			                		checkbox.setChecked(true);
			                		text.setText("Auto");
			                		seekBar.setEnabled(false);
			                	}
			                	else
			                	    checkbox.setChecked(false);
			                	
			                	// Both filter checkboxes mirror the package's flags; their lists
			                	// change only when OK is pressed.
			                	if(o.getScreenFilter()==1)			                		
			                	    checkbox_filter.setChecked(true);			                	    
			                	else
			                		checkbox_filter.setChecked(false);
			                	
			                	if(o.getScreenFilterOff()==1)			                		
			                	    checkbox_filteroff.setChecked(true);			                	    
			                	else
			                		checkbox_filteroff.setChecked(false);
			                	
			                	checkbox.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										 // Ticking Auto only changes the display and the slider;
										 // BrVal keeps its value until OK reads the checkbox.
										 if (((CheckBox) v).isChecked()) {
											 seekBar.setEnabled(false);
											 text.setText("Auto");
											 
				                        }
										 else
			                			 {		                
											 seekBar.setEnabled(true);
				                			 // When Auto is unticked and the slider was not moved,
				                			 // BrVal is still a sentinel, so Default is shown; OK
				                			 // then turns -2 into -1 to match.
				                			 if(BrVal==-1||BrVal==-2)
				                				 text.setText("Default");
				                			 else
				                			     text.setText(String.valueOf(BrVal));
			                			 }
										
										
									}
								});
			                				                	
		            	        
			                	// Cancel 
			                	Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
			                	buttonCancel.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										// Cancel leaves the package and every list unchanged.
										dialog.cancel();
									}
				                });	
			                	
			                	// Clear
			                	Button buttonClear = (Button) dialog.findViewById(R.id.ButtonClear);
			                	buttonClear.setOnClickListener(new OnClickListener() {
			                					                					
									public void onClick(View v) {
										
										// Clear resets the brightness to default and both filter
										// flags to 0, and removes the package from all four
										// brightness-related lists.
										o.setBrightness(-1);								
										
										LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					                    View vv = vi.inflate(R.layout.row, null);
					                    		
					            	    ImageView image = (ImageView) vv.findViewById(R.id.brightness);
					            	    image.setImageResource(R.drawable.brightness_grey);
					            	    o.setBrightnessIcon(image.getDrawable());	
										
					            	    m_adapter.notifyDataSetChanged();
										
						            	if(Apps_Bright_Name.contains(o.getPkgName()))
									    {
									    	// The index is read before the name is removed.
									    	// Apps_Bright_Value.remove(poz) takes an int, so it
									    	// removes by index and keeps the two lists aligned.
									    	// For example, names [a, b] with values [100, -2]:
									    	// clearing b removes index 1 from both.
									    	int poz=Apps_Bright_Name.indexOf(o.getPkgName());
									    	Apps_Bright_Name.remove(o.getPkgName());
									    	Apps_Bright_Value.remove(poz);									    	
									    }	
									    
									    if(ScreenFilter_list.contains(o.getPkgName()))
									    {
									    	ScreenFilter_list.remove(o.getPkgName());
									    	o.setScreenFilter((byte)0);
									    }
									    
									    if(ScreenFilterOff_list.contains(o.getPkgName()))
									    {
									    	ScreenFilterOff_list.remove(o.getPkgName());
									    	o.setScreenFilterOff((byte)0);
									    }
									    
					            		// The running service gets fresh copies of all four
					            		// brightness-related lists.
					            		if (SimpleService.ServiceIsRunning == true)
					                    {
					                	    IService = SimpleService.getIService();
					                        IService.Apps_Bright_Name.clear();
					                	    IService.Apps_Bright_Name.addAll(Apps_Bright_Name);
					                	    IService.Apps_Bright_Value.clear();
					                	    IService.Apps_Bright_Value.addAll(Apps_Bright_Value);
					                	    
					                	    IService.ScreenFilter_list.clear();
					                	    IService.ScreenFilter_list.addAll(ScreenFilter_list);
					                	    IService.ScreenFilterOff_list.clear();
					                	    IService.ScreenFilterOff_list.addAll(ScreenFilterOff_list);
					            		}
					            		
					            		// The dialog closes first, then SaveBrightnessValues
					            		// writes the four lists in one commit.
					            		dialog.cancel();
					            		SaveBrightnessValues(); 
										
									}
				                });	
			                	
			                	// OK 
			                	Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOK);
			                	buttonOK.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										
										// A ticked Auto stores -2 whatever the slider shows.
										if(checkbox.isChecked())
										{
											o.setBrightness(-2);
											BrVal=-2;
										}
										else
										{
											// Auto unticked with the slider unmoved is the Default shown.
											if(BrVal==-2) BrVal=-1;
											o.setBrightness(BrVal);
										}
									 	
										// Each filter list changes only when the checkbox differs
										// from the flag, so a name is added at most once and
										// removed only when present.
										if(checkbox_filter.isChecked()&&o.getScreenFilter()==0)
										{
											o.setScreenFilter((byte)1);
											ScreenFilter_list.add(o.getPkgName());
										}
										
										if(!checkbox_filter.isChecked()&&o.getScreenFilter()==1)
										{
											o.setScreenFilter((byte)0);
											ScreenFilter_list.remove(o.getPkgName());
										}										
										
										if(checkbox_filteroff.isChecked()&&o.getScreenFilterOff()==0)
										{
											o.setScreenFilterOff((byte)1);
											ScreenFilterOff_list.add(o.getPkgName());
										}
										
										if(!checkbox_filteroff.isChecked()&&o.getScreenFilterOff()==1)
										{
											o.setScreenFilterOff((byte)0);
											ScreenFilterOff_list.remove(o.getPkgName());
										}
										
										// The icon is grey only when brightness is default and the
										// screen filter is off. Any level, Auto, or an active
										// filter shows the coloured icon; the filter-off flag
										// alone does not affect it.
										if(BrVal==-1&&o.getScreenFilter()!=1)
										{												
											LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						                    View vv = vi.inflate(R.layout.row, null);
						                    		
						            	    ImageView image = (ImageView) vv.findViewById(R.id.brightness);
						            	    image.setImageResource(R.drawable.brightness_grey);
						            	    o.setBrightnessIcon(image.getDrawable());	
										}
										else
										{
											LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						                    View vv = vi.inflate(R.layout.row, null);
						                    		
						            	    ImageView image = (ImageView) vv.findViewById(R.id.brightness);
						            	    image.setImageResource(R.drawable.brightness);
						            	    o.setBrightnessIcon(image.getDrawable());										
										}
										
										m_adapter.notifyDataSetChanged();
										
										// -1 is never written to the lists; it drops an existing
										// pair. An existing entry is replaced in place at the same
										// index, which keeps the name and value lists aligned; new
										// entries are appended to both.
										if(BrVal!=-1)
										{
											if(Apps_Bright_Name.contains(o.getPkgName()))
											{
												Apps_Bright_Value.set(Apps_Bright_Name.indexOf(o.getPkgName()), String.valueOf(o.getBrightness()));										
											}
											else
												{
												Apps_Bright_Name.add(o.getPkgName());
												Apps_Bright_Value.add(String.valueOf(o.getBrightness()));
												}
										}
										else if(Apps_Bright_Name.contains(o.getPkgName()))
										{
											// The value is removed first, by the index found in
											// the names, and only then the name itself.
											Apps_Bright_Value.remove(Apps_Bright_Name.indexOf(o.getPkgName()));
											Apps_Bright_Name.remove(o.getPkgName());
										}
									

										// Same sync as in Clear, so the service sees the new level
										// and flags at once.
										if (SimpleService.ServiceIsRunning == true)
				                        {
				                			IService = SimpleService.getIService();
				                    		IService.Apps_Bright_Name.clear();
				                    	    IService.Apps_Bright_Name.addAll(Apps_Bright_Name);
				                    	    IService.Apps_Bright_Value.clear();
				                    	    IService.Apps_Bright_Value.addAll(Apps_Bright_Value);
				                    	    
				                    	    IService.ScreenFilter_list.clear();
					                	    IService.ScreenFilter_list.addAll(ScreenFilter_list);
					                	    IService.ScreenFilterOff_list.clear();
					                	    IService.ScreenFilterOff_list.addAll(ScreenFilterOff_list);
				                		}
									
			                		
			                		dialog.cancel();
			                		SaveBrightnessValues(); 
									}
				                });	
			                	
			                	dialog.show();	            	
	            	        
        	            	}
        	            });
                        
                        
                        // Text fields are null-checked because findViewById returns null when the
                        // row layout lacks that id.
                        if (tt != null) {
                              tt.setText(o.getAppName());                            
                        }

                        if (bt != null) {   
                           String FilterVal;
                           
                           // The second line shows a fixed label for -1 or -2, otherwise the
                           // numeric level, followed by the screen filter state.
                           if(o.getScreenFilter()==1)
                        	   FilterVal="ON";
                           else
                        	   FilterVal="关闭";
                               
                           if(o.getBrightness()==-1)                         
                        	    bt.setText("亮度: 默认/"+FilterVal);
                           else 
                        	   if(o.getBrightness()==-2)                         
                           	    bt.setText("亮度: 自动/"+FilterVal);
                           else
                        	    bt.setText("亮度: "+String.valueOf(o.getBrightness())+"/"+FilterVal); 
        	                
                           if(bt2 != null)
                           {
                              // The third line reflects the screen-on lock status and the next the
                              // rotation lock.
                              if(o.getStatus() == 1)
                        	      bt2.setText("屏幕常亮锁定: 开启");
                              else
                        	      bt2.setText("屏幕常亮锁定: 关闭");
                           }
                           if(rt != null)
                           {
                              if(o.getRotation() == 1)
                        	      rt.setText("旋转锁定: 开启");
                              else
                        	      rt.setText("旋转锁定: 关闭");
                           }

                        }
                        if(ic != null)
                        {
                        	ic.setImageDrawable(o.GetIcon());                	
                        }
                        
                        if(is != null)
                        {
                        	is.setImageDrawable(o.GetPackageStatus());        	
                        }
                        
                        // These two have no null check; the listeners set above already need both
                        // views to be present.
                        ib.setImageDrawable(o.GetBrightnessIcon());
                        ir.setImageDrawable(o.GetRotationIcon());                
                        
                }
                return v;
        }
        
        
    }
            
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Items come from R.menu.menu_pkgs; returning true shows the menu.
	    getMenuInflater().inflate(R.menu.menu_pkgs, menu);
	    return true;
	}   	        

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) 
	{  
	   // Items not handled here fall through to the superclass, whose result is returned.
	   boolean retValue = true;
	   switch(item.getItemId())
	   {
	         // Clears the brightness values and both filter lists, both here and in the running
	         // service, saves them, then reruns onCreate. onCreate reloads the now-empty lists
	         // from preferences, so the save has to come first.
	         case R.id.clear_bright:
	        	    Apps_Bright_Name.clear();
	        	    Apps_Bright_Value.clear();
	        	    ScreenFilter_list.clear();
	        	    ScreenFilterOff_list.clear();
	        	
	        	    if (SimpleService.ServiceIsRunning)
                    {
	        		    IService = SimpleService.getIService();
	                    IService.Apps_Bright_Name.clear();
	                    IService.Apps_Bright_Value.clear();
	                    
	                    IService.ScreenFilter_list.clear();
	                    IService.ScreenFilterOff_list.clear();

                    }
                    
                    SaveBrightnessValues();
                    onCreate(null);
                    break;
	         
	         // Clears only the screen-on lock list, in the same save-then-rebuild order.
	         case R.id.clear_lock:
	        	 Pkg_list.clear();	        	
	        	 SaveSelectedAppsValues();

	        	 if (SimpleService.ServiceIsRunning)
	        	 {
	        		 IService = SimpleService.getIService();                    
	        		 IService.Pkg_list.clear();	        		 
	        	 }
                    
	             onCreate(null);
	             break;
	         
	         // Clears all six lists and saves all three preference groups before rebuilding.
	         case R.id.clear_all:
	        	    Apps_Bright_Name.clear();
	        	    Apps_Bright_Value.clear();
	        	    Pkg_list.clear();
	        	    ScreenFilter_list.clear();
	        	    ScreenFilterOff_list.clear();
	        	    Rotation_list.clear();

	        	    if (SimpleService.ServiceIsRunning)
                    {
	                	IService = SimpleService.getIService();
                	    IService.Apps_Bright_Name.clear();
                	    IService.Apps_Bright_Value.clear();
                	    IService.Pkg_list.clear();
                	    
                	    IService.ScreenFilter_list.clear();
                	    IService.ScreenFilterOff_list.clear();
                	    
                	    IService.Rotation_list.clear();
            		 }
                    
                    SaveBrightnessValues();
                    SaveSelectedAppsValues();
                    SaveRotationValues();
                    onCreate(null);
	                break;
	         
	         case R.id.quit:
	        	 finish();
	                break;	    
	    
	         default: retValue  =  super.onOptionsItemSelected(item);
	   }
	   return retValue;
   }
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismisses the progress dialog shown in onCreate, which may still be up if the scan has
		// not finished.
		m_ProgressDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Writes the brightness names, values and both filter lists in one edit, so they are committed
	 * together. A serialization failure is only printed, and the editor is still committed with
	 * the keys already put.
	 */
	private void SaveBrightnessValues()
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        try 
        {
			editor.putString(SH_Apps_Bright_Name, ObjectSerializer.serialize(Apps_Bright_Name));
			editor.putString(SH_Apps_Bright_Value, ObjectSerializer.serialize(Apps_Bright_Value));
			
			editor.putString(SH_Apps_ScreenFilter,ObjectSerializer.serialize(ScreenFilter_list));
			editor.putString(SH_Apps_ScreenFilterOff,ObjectSerializer.serialize(ScreenFilterOff_list));
			
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
                
        // commit writes synchronously; every caller here is a UI event handler.
        editor.commit();
	}
	
	/**
	 * Stores Pkg_list under SEL_APPS with the same print-and-commit handling.
	 */
	private void SaveSelectedAppsValues()
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        try {
			editor.putString(SEL_APPS, ObjectSerializer.serialize(Pkg_list));
		} catch (IOException e) {
			e.printStackTrace();
		}
                
        editor.commit();
	}
	
	/**
	 * Stores Rotation_list under SH_Apps_Rotation.
	 */
	private void SaveRotationValues()
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        try 
        {
			editor.putString(SH_Apps_Rotation, ObjectSerializer.serialize(Rotation_list));
		} catch (IOException e) 
		{
			e.printStackTrace();
		}			
                
        editor.commit();
	}
	
	/**
	 * The menu also calls this directly with a null bundle, which rebuilds the adapter, the lists
	 * and the package scan from saved preferences.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pkglist);

        m_packages = new ArrayList<InstalledPkg>();

        // The adapter keeps this list instance for its lifetime. Later results are added to it
        // through the adapter, not by assigning m_packages.
        this.m_adapter = new PkgAdapter(this, R.layout.row, m_packages);
        // The list is bound while still empty, so rows appear only once returnRes adds them.
        setListAdapter(this.m_adapter);
       
		/*initialize shared prefs*/
		try
        {
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);

			// When a key is absent, the default is a serialized empty list, so a first run
			// deserializes to empty lists.
			Pkg_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(SEL_APPS, ObjectSerializer.serialize(new ArrayList<String>())));
			
			Rotation_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(SH_Apps_Rotation, ObjectSerializer.serialize(new ArrayList<String>())));
			
			Apps_Bright_Name = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(SH_Apps_Bright_Name, ObjectSerializer.serialize(new ArrayList<String>())));
			Apps_Bright_Value = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(SH_Apps_Bright_Value, ObjectSerializer.serialize(new ArrayList<String>())));
			
			ScreenFilter_list=(ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(SH_Apps_ScreenFilter, ObjectSerializer.serialize(new ArrayList<String>())));
			ScreenFilterOff_list=(ArrayList<String>) ObjectSerializer.deserialize(prefs.getString(SH_Apps_ScreenFilterOff, ObjectSerializer.serialize(new ArrayList<String>())));
         
			// A null result is replaced by an empty list, so later contains, add and remove calls
			// need no null checks.
			if (Pkg_list == null){Pkg_list = new ArrayList<String>();}
			
	        if (Rotation_list == null){Rotation_list = new ArrayList<String>();}
	        
	        if (ScreenFilter_list == null){ScreenFilter_list = new ArrayList<String>();}
	        if (ScreenFilterOff_list == null){ScreenFilterOff_list = new ArrayList<String>();}

	        if (Apps_Bright_Name == null){Apps_Bright_Name = new ArrayList<String>();}
	        if (Apps_Bright_Value == null){Apps_Bright_Value = new ArrayList<String>();}           
			              
        } 
        catch (IOException e)
        {
        	e.printStackTrace();
        } 
        catch (ClassNotFoundException e)
        {
        	e.printStackTrace();
        }
        
        // getPackages reads the lists loaded above, so they must be assigned before the thread
        // starts.
        viewPackages = new Runnable(){
            @Override
            public void run() {
                    getPackages();
            }
		};
			
		Thread thread = new Thread(null, viewPackages, "MagentoBackground");
	    thread.start();
	    // The final true makes the dialog indeterminate, since the scan reports no progress.
	    m_ProgressDialog = ProgressDialog.show(InstalledPackagesView.this,    
            "请稍等", "QX汉化作品", true);
	     
    }
    
    /**
     * A row tap toggles that package's screen-on lock: status flips between 1 and 0, the lock icon
     * is swapped, and the name is added to or removed from Pkg_list. The list is then synced and
     * saved as in the rotation toggle.
     */
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	  // handle what to do when an item is clicked
    	  super.onListItemClick(l, v, position, id);
   
    	  // Read through the adapter, so position 0 is the call entry.
    	  InstalledPkg o = (InstalledPkg) getListAdapter().getItem(position);
        
        
          // Shows the tapped row's package name as a long toast.
          Toast.makeText(getApplicationContext(),
          o.getPkgName(),
          Toast.LENGTH_LONG).show();
         
          if(o.getStatus() == 1)
          {
          		o.setStatus((byte)0);
          
          		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          		View view = vi.inflate(R.layout.row, null);
                
          		ImageView image = (ImageView) view.findViewById(R.id.status);
          		image.setImageResource(R.drawable.screenlock_off);
          		image.setVisibility(ImageView.VISIBLE);
          		o.setPackageStatus(image.getDrawable());
          		                
          		Pkg_list.remove(o.getPkgName());
          }
          else
          {
        	  	o.setStatus((byte)1);
          
        	  	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	  	View view = vi.inflate(R.layout.row, null);
                
        	  	ImageView image = (ImageView) view.findViewById(R.id.status);
        	  	image.setImageResource(R.drawable.screenlock_on);
        	  	image.setVisibility(ImageView.VISIBLE);
        	  	o.setPackageStatus(image.getDrawable());
                
        	  	Pkg_list.add(o.getPkgName());
          }
      
          m_adapter.notifyDataSetChanged();
          
          if (SimpleService.ServiceIsRunning == true)
          {
      			IService = SimpleService.getIService();
          		IService.Pkg_list.clear();
          		IService.Pkg_list.addAll(Pkg_list);         	              		
      		}
          
          SaveSelectedAppsValues(); 
          
    }

    private void getPackages() {
            // Runs on the background thread started in onCreate. It builds a new list and assigns
            // it to m_packages, which leaves the adapter's own list untouched until returnRes copies
            // the entries across.
            try
            {            	           	
                    m_packages = new ArrayList<InstalledPkg>();
                    
                    PackageManager pm = getPackageManager();
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);                    
                    
                    // With flags 0, every installed package is returned with basic PackageInfo,
                    // launchable or not.
                    List<PackageInfo> installed = pm.getInstalledPackages(0);
                    
                    for (PackageInfo rInfo : installed)
                    {
            		     InstalledPkg pkg = new InstalledPkg();
            		     // Label and icon are loaded from the package's application info through
            		     // the PackageManager.
            		     pkg.setAppName(rInfo.applicationInfo.loadLabel(pm).toString());
            		     pkg.setPkgName(rInfo.packageName);
            		     pkg.setIcon(rInfo.applicationInfo.loadIcon(pm));
            		          	 
                	     // Each setting is restored by membership in its saved list; a package not
                	     // listed keeps whatever InstalledPkg starts with.
                	     if (Pkg_list.contains(rInfo.packageName))
                		 {
                		    	pkg.setStatus((byte) 1);
                	     }
                	 
                	     if (pkg.getStatus() == 1) 
                	     {
                            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = vi.inflate(R.layout.row, null);                    
                    		
                            ImageView image = (ImageView) view.findViewById(R.id.status);
                            image.setImageResource(R.drawable.screenlock_on);
                               
                            pkg.setPackageStatus(image.getDrawable());
                	     } 
                	     else
            	         {
            	        	 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    		 View view = vi.inflate(R.layout.row, null);
                    		
                    		 ImageView image = (ImageView) view.findViewById(R.id.status);
                    		 image.setImageResource(R.drawable.screenlock_off);
                    		
                    		 pkg.setPackageStatus(image.getDrawable());
            	         }
                	 
                	     if(Rotation_list.contains(rInfo.packageName))
                		     pkg.setRotation((byte) 1);
                		
                	     if(pkg.getRotation() == 1)
                	     {
                	    	 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    		 View view = vi.inflate(R.layout.row, null);
                    		
                    		 ImageView image = (ImageView) view.findViewById(R.id.rotation);
                    		 image.setImageResource(R.drawable.norotate_on);
                    		
                    		 pkg.setRotationIcon(image.getDrawable());                	       
                	     }
                	     else
                	     {
                	    	 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    		 View view = vi.inflate(R.layout.row, null);
                    		
                    		 ImageView image = (ImageView) view.findViewById(R.id.rotation);
                    		 image.setImageResource(R.drawable.norotate_off);
                    		
                    		 pkg.setRotationIcon(image.getDrawable());            	         
                	    }                
                	    
                	    if(Apps_Bright_Name.contains(rInfo.packageName))
                	    {
                	    	// The value sits at the same index as the name, as a decimal string;
                	    	// for example, names [x] with values ["-2"] gives x brightness -2.
                	    	int val=Integer.parseInt(Apps_Bright_Value.get(Apps_Bright_Name.indexOf(rInfo.packageName)));
                	    	pkg.setBrightness(val);	                	    	
                	    }
                	    
                	    if(pkg.getBrightness()==-1)
            	    	{
                	    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    		View view = vi.inflate(R.layout.row, null);
                    		
                    		ImageView image = (ImageView) view.findViewById(R.id.brightness);
                    		image.setImageResource(R.drawable.brightness_grey);
                    		
                    		pkg.setBrightnessIcon(image.getDrawable());
            	    	}
                	    else 
                	    {
                	    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    		View view = vi.inflate(R.layout.row, null);
                    		
                    		ImageView image = (ImageView) view.findViewById(R.id.brightness);
                    		image.setImageResource(R.drawable.brightness);
                    		
                    		pkg.setBrightnessIcon(image.getDrawable());               	    	
                	    }
                	    
                	    if(ScreenFilter_list.contains(rInfo.packageName))
                	    {
                	    	pkg.setScreenFilter((byte)1);
                	    }
                	    
                	    // Combined with the earlier branch, the brightness icon ends up grey only
                	    // when the brightness is -1 and the package is not in ScreenFilter_list,
                	    // the same rule the OK button uses.
                	    if(pkg.getScreenFilter()==1 || pkg.getBrightness()!=-1)
                	    {
                	    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    		View view = vi.inflate(R.layout.row, null);
                    		
                    		ImageView image = (ImageView) view.findViewById(R.id.brightness);
                    		image.setImageResource(R.drawable.brightness);
                    		
                    		pkg.setBrightnessIcon(image.getDrawable());
                	    }
                	    else
                	    {
                	    	if(!(pkg.getBrightness()==-1))
                	    	{
                	    		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        		View view = vi.inflate(R.layout.row, null);
                        		
                    		    ImageView image = (ImageView) view.findViewById(R.id.brightness);
                    		    image.setImageResource(R.drawable.brightness_grey);
                    		
                    		    pkg.setBrightnessIcon(image.getDrawable());
                    	    }
                	    	
                	    }
                	    
                	    if(ScreenFilterOff_list.contains(rInfo.packageName))
                	    {
                	    	pkg.setScreenFilterOff((byte)1);
                	    }
                
                	    m_packages.add(pkg);
                
                    }
                      
                    Comparator<InstalledPkg> comperator = new Comparator<InstalledPkg>() 
                    {
                    	public int compare(InstalledPkg object1, InstalledPkg object2) 
                    	{
                    		// Case-insensitive sort by label, so "camera" comes before "Clock",
                    		// where a plain compareTo would put the capital first.
                    		return  object1.getAppName().compareToIgnoreCase(object2.getAppName());
                    	}
                    };
                    
                    Collections.sort(m_packages, comperator);
                    
                    // Entry for the phone package, added after sorting at index 0 so it stays
                    // first, and getView greys that row. Its settings come from the same lists as
                    // any package; one inflated row supplies all its icons.
                    InstalledPkg callPkg= new InstalledPkg();
                	callPkg.setAppName("Active call");
                	callPkg.setPkgName("com.android.phone");
                	
                	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            		View view = vi.inflate(R.layout.row, null);
                    		
            		ImageView image = (ImageView) view.findViewById(R.id.icon);
            		image.setImageResource(R.drawable.call);
                    		
            		callPkg.setIcon(image.getDrawable());
            		
            		if (Pkg_list.contains(callPkg.getPkgName()))
                		 {
            				callPkg.setStatus((byte) 1);
                	     }
            		
            		if (callPkg.getStatus() == 1) 
               	     {
                           ImageView im = (ImageView) view.findViewById(R.id.status);
                           im.setImageResource(R.drawable.screenlock_on);
                           callPkg.setPackageStatus(im.getDrawable());
               	     } 
               	     else
           	         {
           	        	 ImageView im = (ImageView) view.findViewById(R.id.status);
                   		 im.setImageResource(R.drawable.screenlock_off);
                    		 
                   		callPkg.setPackageStatus(im.getDrawable());
           	         }
            		
            		if(Rotation_list.contains(callPkg.getPkgName()))
            			callPkg.setRotation((byte) 1);
            		ImageView rotation = (ImageView) view.findViewById(R.id.rotation);
            		rotation.setImageResource(callPkg.getRotation() == 1 ? R.drawable.norotate_on : R.drawable.norotate_off);
            		callPkg.setRotationIcon(rotation.getDrawable());
            		
            		if(ScreenFilter_list.contains(callPkg.getPkgName()))
            			callPkg.setScreenFilter((byte)1);
            		if(ScreenFilterOff_list.contains(callPkg.getPkgName()))
            			callPkg.setScreenFilterOff((byte)1);
            		
            		if(Apps_Bright_Name.contains(callPkg.getPkgName()))
                	    {
                	    	int val=Integer.parseInt(Apps_Bright_Value.get(Apps_Bright_Name.indexOf(callPkg.getPkgName())));
                	    	callPkg.setBrightness(val);	                	    	
                	    }
            		
            		if(callPkg.getBrightness()==-1&&callPkg.getScreenFilter()!=1)
        	    	{
                		ImageView im = (ImageView) view.findViewById(R.id.brightness);
                		im.setImageResource(R.drawable.brightness_grey);
                		callPkg.setBrightnessIcon(im.getDrawable());
        	    	}
            		else
        	    	{
            			ImageView im = (ImageView) view.findViewById(R.id.brightness);
            			im.setImageResource(R.drawable.brightness);
            			callPkg.setBrightnessIcon(im.getDrawable());
        	    	}
            		
            		
                	m_packages.add(0, callPkg);
               		
                
                    // Holds the background thread for five seconds before the results are posted,
                    // so the progress dialog stays up at least that long.
                    Thread.sleep(5000);
                    
                    Log.i("ARRAY", ""+ m_packages.size());
          
            }
            catch (Exception e)
            { 
                    // Any exception ends the scan; returnRes below still runs with whatever
                    // entries were already added.
                    Log.e("BACKGROUND_PROC", e.getMessage());
            }
            // Adapter changes must happen on the UI thread, so the results are handed over with
            // runOnUiThread.
            runOnUiThread(returnRes);
          
    }

    /**
     * Runs on the UI thread once the background scan ends. The adapter still holds the list
     * created in onCreate, while getPackages assigned a fresh list to m_packages. So the entries are
     * copied into the adapter one by one rather than swapped in.
     */
    private Runnable returnRes = new Runnable() 
    {
            @Override
            public void run() 
            {
                    // When there are no entries, only the dialog is dismissed.
                    if(m_packages != null && m_packages.size() > 0)
                    {
                        m_adapter.notifyDataSetChanged();
                        for(int i=0;i<m_packages.size();i++)
                        {                	
                                // Adds each entry to the list the adapter holds; ArrayAdapter.add
                                // also notifies observers by default.
                                m_adapter.add(m_packages.get(i));
                        }
                    }
                    
                    m_ProgressDialog.dismiss();
                    m_adapter.notifyDataSetChanged();
                    
            }
    };
    
    @Override
	protected void onStop()
	{
         super.onStop();
	}


}
