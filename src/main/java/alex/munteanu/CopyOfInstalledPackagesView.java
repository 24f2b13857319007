/*
 * Shows each launchable app, plus a first "Active call" entry, as a list where each row toggles
 * screen lock, rotation lock and a per-app brightness value. onCreate restores four string lists
 * from shared preferences. It then scans packages on a background thread in getPackages, which
 * builds InstalledPkg entries and posts returnRes to fill the adapter on the UI thread. Each
 * change made in a row updates the matching list, copies it into the running SimpleService
 * instance when ServiceIsRunning is true, and writes it back to preferences. Brightness is kept in
 * two parallel lists, where the name at index i pairs with the value at the same index i.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class CopyOfInstalledPackagesView extends ListActivity{
	/**
	 * Shown by onCreate while the scan runs and dismissed by returnRes.
	 */
	private ProgressDialog m_ProgressDialog = null; 
    /**
     * Backed by the list created in onCreate; returnRes adds the scanned entries to it one by one.
     */
    private PkgAdapter m_adapter;
    private Runnable viewPackages;
    /**
     * Replaced with a fresh list by getPackages on the background thread, then read by returnRes
     * on the UI thread.
     */
    private ArrayList<InstalledPkg> m_packages = null;
    /**
     * Package names whose screen lock is on; a name is added or removed each time its row is
     * tapped.
     */
    private ArrayList<String> Pkg_list;
    /**
     * Package names whose rotation lock is on, toggled from the rotation icon of a row.
     */
    private ArrayList<String> Rotation_list;
    /**
     * Preference file and keys under which each list is stored as a serialized string.
     */
    public static final String SHARED_PREFS_FILE = "shared_prefs_file";
    public static final String SH_Apps_Bright_Name = "Apps_Bright_Name";
    public static final String SH_Apps_Bright_Value = "Apps_Bright_Value";
    public static final String SEL_APPS = "selected_apps";
    public static final String SH_Apps_Rotation = "Apps_Rotation";
    /**
     * Parallel to Apps_Bright_Value: the value for the name at index i sits at index i of the
     * other list, as a decimal string where -1 means default and -2 means automatic.
     */
    private ArrayList<String> Apps_Bright_Name;
    private ArrayList<String> Apps_Bright_Value; 
    /**
     * Fetched again from SimpleService.getIService before each use, and only while
     * ServiceIsRunning is true.
     */
    private SimpleService IService;
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_pkgs, menu);
	    return true;
	}
    
    /**
     * Each clear option empties the chosen lists here and in the running service, saves them, then
     * calls onCreate(null). That reloads the saved lists, starts a new package scan and shows a
     * new progress dialog, so the rows are rebuilt from the cleared state.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
				
		case R.id.clear_bright:
			Apps_Bright_Name.clear();
			Apps_Bright_Value.clear();
			// The service holds its own lists, so they are emptied as well as the local ones.
			if(SimpleService.ServiceIsRunning==true){
				IService = SimpleService.getIService();
				IService.Apps_Bright_Name.clear();
				IService.Apps_Bright_Value.clear();
			}
			
			SaveBrightnessValues();
			onCreate(null);
			break;
		// Clearing screen locks leaves the brightness and rotation entries untouched.
		case R.id.clear_lock:
			Pkg_list.clear();
			SaveSelectedAppsValues();
			if(SimpleService.ServiceIsRunning==true){
				IService = SimpleService.getIService();
				IService.Pkg_list.clear();
			}
			
			onCreate(null);
			break;
		// None of the three clear options empties Rotation_list.
		case R.id.clear_all:
			Apps_Bright_Name.clear();
			Apps_Bright_Value.clear();
			Pkg_list.clear();
			if(SimpleService.ServiceIsRunning==true){
				IService = SimpleService.getIService();
				IService.Apps_Bright_Name.clear();
				IService.Apps_Bright_Value.clear();
				IService.Pkg_list.clear();
			}
						
			SaveBrightnessValues();
			SaveSelectedAppsValues();
			onCreate(null);
			break;
		case R.id.quit:
			finish();
			break;
		// Items not handled here go to the base class, whose result is returned.
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    /**
     * onPause and onStop only call the base class; each change is saved when it is made instead.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * Writes both brightness lists under their keys. If serializing throws, the trace is printed
     * and commit still runs, saving whatever was put before the failure.
     */
    private void SaveBrightnessValues(){
     SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
	 SharedPreferences.Editor ed = mPrefs.edit();
	 try {
			ed.putString(SH_Apps_Bright_Name, ObjectSerializer.serialize(Apps_Bright_Name));
			ed.putString(SH_Apps_Bright_Value, ObjectSerializer.serialize(Apps_Bright_Value));
		} catch (IOException e) {
			e.printStackTrace();
		}
			ed.commit();
    }
    /**
     * Same pattern for the screen-lock list alone.
     */
    private void SaveSelectedAppsValues(){
        SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
   	 SharedPreferences.Editor ed = mPrefs.edit();
   	 try {
   			ed.putString(SEL_APPS, ObjectSerializer.serialize(Pkg_list));
   		} catch (IOException e) {
   			e.printStackTrace();
   		}
   			ed.commit();
       }
    /**
     * Same pattern for the rotation-lock list; only the rotation icon handler calls it.
     */
    private void SaveRotationValues(){
        SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
   	 SharedPreferences.Editor ed = mPrefs.edit();
   	 try {
   			ed.putString(SH_Apps_Rotation, ObjectSerializer.serialize(Rotation_list));
   		} catch (IOException e) {
   			e.printStackTrace();
   		}
   			ed.commit();
       }    
	/**
	 * Called by the system, and again with a null bundle by onOptionsItemSelected after a clear
	 * option.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pkglist);  
        // Each call makes a new backing list and adapter, so a repeat call starts from an empty
        // list.
        m_packages = new ArrayList<InstalledPkg>();
        this.m_adapter = new PkgAdapter(this, R.layout.row, m_packages);
        setListAdapter(this.m_adapter);
        
        //  Restore preferences
        try {
        	SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
			// Each read falls back to a serialized empty list when its key is absent, so a first
			// run deserializes to empty lists.
			Pkg_list = (ArrayList<String>) ObjectSerializer.deserialize(mPrefs.getString(SEL_APPS, ObjectSerializer.serialize(new ArrayList<String>())));
			Rotation_list = (ArrayList<String>) ObjectSerializer.deserialize(mPrefs.getString(SH_Apps_Rotation, ObjectSerializer.serialize(new ArrayList<String>())));
			Apps_Bright_Name = (ArrayList<String>) ObjectSerializer.deserialize(mPrefs.getString(SH_Apps_Bright_Name, ObjectSerializer.serialize(new ArrayList<String>())));
			Apps_Bright_Value = (ArrayList<String>) ObjectSerializer.deserialize(mPrefs.getString(SH_Apps_Bright_Value, ObjectSerializer.serialize(new ArrayList<String>())));

        	// A null result from deserialize is replaced by an empty list, so the contains, add
        	// and indexOf calls elsewhere have a list to work on.
        	if(Pkg_list==null)
        		Pkg_list=new ArrayList<String>();
        	
        	if(Rotation_list==null)
        		Rotation_list=new ArrayList<String>();
        	
        	if(Apps_Bright_Name==null)
        		Apps_Bright_Name=new ArrayList<String>();
        	
        	if(Apps_Bright_Value==null)
        		Apps_Bright_Value=new ArrayList<String>();
        	
        	
		} catch (IOException e) {
			// If a read throws, the lists assigned before the failing one keep their new values
			// and the rest keep what they held before.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
       
	    
	    // getPackages reads the four lists restored above, so the thread is started only after
	    // they are set.
	    viewPackages = new Runnable(){
		           public void run() {
		               getPackages();
		           }
		       };
		       // The package scan runs off the main thread. getPackages posts returnRes back with
		       // runOnUiThread to touch the adapter and the dialog.
		       Thread thread =  new Thread(null, viewPackages, "MagentoBackground");
		       thread.start();
		       // Indeterminate progress dialog that stays up until returnRes dismisses it.
		       m_ProgressDialog = ProgressDialog.show(this,
		             "请稍等...", "示例汉化作品", true);
	    
    }
	/**
	 * A tap toggles the row's screen lock, where status 1 means on, and keeps Pkg_list, the
	 * service and the preferences in step.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	
	InstalledPkg o = (InstalledPkg) this.getListAdapter().getItem(position);
	Toast.makeText(this.getApplicationContext(),
    		o.getPkgName(), Toast.LENGTH_LONG).show();
	if(o.getStatus()==1){
	 o.setStatus((byte) 0);
	 LayoutInflater vi;
	 View v2 = null;
	 // A detached row is inflated only so an ImageView can turn the resource into a Drawable that
	 // is stored on the entry; getView later shows that Drawable.
	 vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    v2 = vi.inflate(R.layout.row, null);
	    ImageView image = (ImageView)v2.findViewById(R.id.status);
		image.setImageResource(R.drawable.screenlock_off);
		image.setVisibility(ImageView.VISIBLE);
		o.setPackageStatus(image.getDrawable());
	 // remove takes out the first matching name.
	 Pkg_list.remove(o.getPkgName());
	}
	else
	{ 
		o.setStatus((byte)1);
		LayoutInflater vi;
		 View v2 = null;
		 vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v2 = vi.inflate(R.layout.row, null);
		    ImageView image = (ImageView)v2.findViewById(R.id.status);
			image.setImageResource(R.drawable.screenlock_on);
			image.setVisibility(ImageView.VISIBLE);
			o.setPackageStatus(image.getDrawable());
		Pkg_list.add(o.getPkgName());
	}
		
       // Redraws the rows so the changed status text and icon appear.
       m_adapter.notifyDataSetChanged();
       // The service's list is replaced as a whole, clear then addAll, so it ends up with the same
       // names as Pkg_list.
       if(SimpleService.ServiceIsRunning==true){
    	   IService = SimpleService.getIService();
    	   IService.Pkg_list.clear();
    	   IService.Pkg_list.addAll(Pkg_list);
    	   }
               
      // Saved on each tap, so the preferences follow every toggle.
      SaveSelectedAppsValues(); 
		
	}
    
    
    
/**
 * Binds InstalledPkg entries to rows of R.layout.row and wires the rotation and brightness icons
 * of each row to handlers that edit the entry, the shared lists and the service.
 */
private class PkgAdapter extends ArrayAdapter<InstalledPkg> {
        
        private ArrayList<InstalledPkg> items;
        /**
         * Brightness being edited in the open dialog: set from the entry when the icon is tapped
         * and updated by the slider. It is a single field shared by every row of the adapter.
         */
        int BrVal;
        public PkgAdapter(Context context, int textViewResourceId, ArrayList<InstalledPkg> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is, so the views below are set again for the entry
                // at this position.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	                    ImageView ib = (ImageView) v.findViewById(R.id.brightness);
	                    ImageView ir = (ImageView) v.findViewById(R.id.rotation);
	                   	// Position 0 is the call entry placed first by getPackages. Both branches
	                   	// set a colour because a recycled row keeps its previous one.
	                   	if(position==0)               		                                   		
	               			v.setBackgroundColor(Color.DKGRAY);
	                	else
	                		v.setBackgroundColor(Color.BLACK);		
	                	// Listeners are replaced on each bind and capture o, so a recycled row
	                	// acts on the entry it now shows.
	                	ir.setOnClickListener(new OnClickListener()  {
	  	            	  @Override
	  	            	  public void onClick(View view)  {
	  	            		  // Rotation 1 means locked; a tap flips it, swaps the icon and adds
	  	            		  // or removes the package name in Rotation_list.
	  	            		  if(o.getRotation()==1)
	 	            			{
	 	            			   
	 	            			 	o.setRotation((byte) 0);
	 	            			 	LayoutInflater vi;
	 	            			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 	            			 	// A detached row is inflated only to turn the icon resource
	 	            			 	// into a Drawable kept on the entry.
	 	            			 	View vv = vi.inflate(R.layout.row, null);
	 	            			 	ImageView image = (ImageView)vv.findViewById(R.id.rotation);
	 	            			 	image.setImageResource(R.drawable.norotate_off);
	 	            			 	o.setRotationIcon(image.getDrawable());
	 	            			 	Rotation_list.remove(o.getPkgName());	 	            			 	
	 	            			}
	 	            			else
	 	            			{  	            			  
	 	            				o.setRotation((byte) 1);
	 	            				LayoutInflater vi;
		            			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            			 	View vv = vi.inflate(R.layout.row, null);
	                				ImageView image = (ImageView)vv.findViewById(R.id.rotation);
		            			 	image.setImageResource(R.drawable.norotate_on);
		            			 	o.setRotationIcon(image.getDrawable());
	                				Rotation_list.add(o.getPkgName());
	                				
	                			}
	            			  // Redraws so the rotation label and icon follow the change before
	            			  // the lists are copied and saved.
	            			  m_adapter.notifyDataSetChanged();         			  	            		  
	            			  // The service's rotation list is replaced as a whole so it matches
	            			  // Rotation_list.
	            			  if(SimpleService.ServiceIsRunning==true){
	  	            		   IService = SimpleService.getIService();
	  	            		  IService.Rotation_list.clear();
	  	            		  IService.Rotation_list.addAll(Rotation_list);
	  	            		   }
	            			  SaveRotationValues();	            			 
	  	            	  }
	  	            	});
	                	// Opens a dialog to set this entry's brightness to default, automatic or a
	                	// slider value.
	                	ib.setOnClickListener(new OnClickListener()  {
	    	            	  @Override
	    	            	  public void onClick(View view)  {
	    	            		  // Starts from the stored value: -1 for default, -2 for
	    	            		  // automatic, otherwise the number set earlier.
	    	            		  BrVal=o.getBrightness();
	    	            		  final Dialog dialog = new Dialog(CopyOfInstalledPackagesView.this);
	    	            		  dialog.setContentView(R.layout.brightness_activity);
	    	            		  dialog.setTitle("Brightness set");
	    	            		  dialog.setCancelable(true);
	    	            		  TextView text = (TextView) dialog.findViewById(R.id.seekbarvalue);
	    	            		  // The label shows the default text for -1 and the number
	    	            		  // otherwise; the automatic check below may overwrite it.
	    	            		  if(BrVal==-1)
	    	            			  text.setText("Default");
	    	            		  else
	    	            		  text.setText(String.valueOf(BrVal));
	    	            		  ImageView iv=(ImageView)dialog.findViewById(R.id.ImageView01);
	    	            		  iv.setImageResource(R.drawable.brightness);
	    	            		  final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
	    	            		  final TextView seekBarValue = (TextView) dialog.findViewById(R.id.seekbarvalue);
	    			               seekBar.setProgress(BrVal);
	    			               seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
	             
	    			                  @Override
	    			                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    			                  // Each move shows the new number and records it in BrVal,
	    			                  // which the OK button stores.
	    			                  seekBarValue.setText(String.valueOf(progress));
	    			                  BrVal = progress;
	    			                  }
	             
	    			                  @Override
	    			                  public void onStartTrackingTouch(SeekBar seekBar) {
	    			                  }
	             
	    			                  @Override
	    			                  public void onStopTrackingTouch(SeekBar seekBar) {
	    			                  }
	             
	    			               });
	    			               final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.autobright_checkbox);
	    			               // A stored -2 opens with the box ticked, the label set to Auto
	    			               // and the slider disabled.
	    			               if(BrVal==-2)
	    			               {
	    			            	   checkbox.setChecked(true);
	    			               	   text.setText("Auto");
	    			            	   seekBar.setEnabled(false); 
	    			               }
	    			               else
	    			            	   checkbox.setChecked(false);
	    			               // The box only enables or disables the slider; nothing is
	    			               // stored until OK is pressed.
	    			               checkbox.setOnClickListener(new OnClickListener() {
		    			                  @Override
		    			                  public void onClick(View v) {

		    			                  CheckBox cb = (CheckBox) v;

		    			                  // Automatic brightness disables the manual slider
		    			                  if(cb.isChecked())
		    			                  {
		    			                   seekBar.setEnabled(false);
		    			                  }
		    			                  else
		    			                  { 
		    			                   seekBar.setEnabled(true);
		    			                   
		    			                  }
		    			                  }
		    			                 });
	    			               // Cancel closes the dialog without changing the entry or any
	    			               // list.
	    			               Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
	    			               buttonCancel.setOnClickListener(new OnClickListener() {
	             
	    			               @Override
	    			               public void onClick(View v) {
	    			            	   dialog.cancel();
	    			               }
	             
	    			               });
	    			               // Clear resets the entry to default (-1), shows the grey icon
	    			               // and removes its pair from both brightness lists.
	    			               final Button buttonClear = (Button) dialog.findViewById(R.id.ButtonClear);
	    			               buttonClear.setOnClickListener(new OnClickListener() {
	             
	    			               @Override
	    			               public void onClick(View v) {
	    			            	   o.setBrightness(-1);
	    			            	   LayoutInflater vi;
	    		            			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		            			 	View vv = vi.inflate(R.layout.row, null);
	    	                				ImageView image = (ImageView)vv.findViewById(R.id.brightness);
	    		            			 	image.setImageResource(R.drawable.brightness_grey);
	    		            			 	o.setBrightnessIcon(image.getDrawable());
	    				            		m_adapter.notifyDataSetChanged();
	    				            		if(Apps_Bright_Name.contains(o.getPkgName()))
	    			            			{
	    				            			// The index is read before the name is removed,
	    				            			// since removing shifts later names down. Example:
	    				            			// names [a, b] with values [120, -2]; clearing b
	    				            			// gives poz 1, names [a] and values [120].
	    				            			int poz=Apps_Bright_Name.indexOf(o.getPkgName());
	    				            			Apps_Bright_Name.remove(o.getPkgName());
	    				            			Apps_Bright_Value.remove(poz); 
	    			            			}
	    				            		
	    				            		// Both service lists are replaced as a whole so they
	    				            		// stay aligned with the local pair.
	    				            		if(SimpleService.ServiceIsRunning==true){
	    				            			 IService = SimpleService.getIService();
	    				            			 IService.Apps_Bright_Name.clear();
	    				            			 IService.Apps_Bright_Name.addAll(Apps_Bright_Name);
	    				            			 IService.Apps_Bright_Value.clear();
	    				            			 IService.Apps_Bright_Value.addAll(Apps_Bright_Value);        
	    			            		    	}
	    				            		dialog.cancel();
	    				            		SaveBrightnessValues();
	    			                    	
	    			               }
	             
	    			               });
	    			               // OK stores the chosen brightness on the entry, switches to the
	    			               // normal icon and records the pair in the parallel lists.
	    			               Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOK);
	    			               buttonOK.setOnClickListener(new OnClickListener() {
	             
	    			                  @Override
	    			                  public void onClick(View v) {
	             
	    			                  // A checked box stores -2 (automatic) whatever the slider
	    			                  // shows. Otherwise the slider value last seen is stored, and
	    			                  // an unmoved slider after unticking Auto stores default.
	    			                  if(checkbox.isChecked()){
	    			                	  o.setBrightness(-2);
	    			                  }
	    			                  else{
	    			                	  o.setBrightness(BrVal==-2?-1:BrVal);
	    			                  }
	    			                  LayoutInflater vi;
	    	            			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	            			 	View vv = vi.inflate(R.layout.row, null);
                    				ImageView image = (ImageView)vv.findViewById(R.id.brightness);
	    	            			 	image.setImageResource(R.drawable.brightness);
	    	            			 	o.setBrightnessIcon(image.getDrawable());
		    				            	m_adapter.notifyDataSetChanged();
	    				            		// A known name has its value overwritten at the same
	    				            		// index, and a new name is appended to both lists
	    				            		// together so their indexes stay aligned. Example:
	    				            		// names [a] and values [120]; OK on b with the slider
	    				            		// at 80 gives names [a, b] and values [120, 80].
	    				            		if(Apps_Bright_Name.contains(o.getPkgName()))
	    			            			{
	    			            				
	    			            				Apps_Bright_Value.set(Apps_Bright_Name.indexOf(o.getPkgName()), String.valueOf(o.getBrightness()));
	    			            			}
	    				            		else
	    			            			{
	    				            			Apps_Bright_Name.add(o.getPkgName());
	    				            			Apps_Bright_Value.add(String.valueOf(o.getBrightness())); 
	    			            			} 
	    				            		// Both service lists are replaced as a whole so they
	    				            		// match the local pair.
	    				            		if(SimpleService.ServiceIsRunning==true){
	    				            			 IService = SimpleService.getIService();
	    				            			 IService.Apps_Bright_Name.clear();
	    				            			 IService.Apps_Bright_Name.addAll(Apps_Bright_Name);
	    				            			 IService.Apps_Bright_Value.clear();
	    				            			 IService.Apps_Bright_Value.addAll(Apps_Bright_Value);        
	    			            		    	}
	    			            			dialog.cancel();
	    			            			SaveBrightnessValues();
	    			                   
	    			               }
	             
	    			               });
	    		               // The dialog is shown only after every control in it has its
	    		               // listener.
	    		               dialog.show();
	    	            	  }
	    	            	});
	                	
	                        // Texts come from the entry each time the row is bound, so a recycled
	                        // row shows the current entry.
	                        if (tt != null) {
	                              tt.setText(o.getAppName());
	                        }
	                        if(bt != null){
	                        	  // -1 and -2 each have their own label; any other value is shown
	                        	  // as its number.
	                        	  if(o.getBrightness()==-1)
	                        			  bt.setText("亮度: 默认");
	                        		else
	                        			if(o.getBrightness()==-2)
	                        				bt.setText("亮度: 自动");
	                        			else
	                        				bt.setText("亮度:"+ String.valueOf(o.getBrightness()));
	                        	if(bt2 != null){
	                        		  // Status 1 shows the lock as on; any other value shows it as
	                        		  // off.
	                        		  if(o.getStatus()==1){
		                        			  bt2.setText("Screen Lock: ON");
	                        		}		                        		
	                        		else
		                        		  bt2.setText("Screen Lock: OFF");
	                        	}
	                        		
		                        	  if(rt != null){
		                        		  // Rotation 1 shows the rotation lock as on; any other
		                        		  // value shows it as off.
		                        		  if(o.getRotation()==1)
				                        			  rt.setText("Rotation Lock: ON");
			                        		else
			                        			  rt.setText("Rotation Lock: OFF");
			                        	
		                        		  
		                        	  }
	                        }
	                        if(ic != null){
	                        	ic.setImageDrawable(o.GetIcon());
	                        }
	                        if(is != null){
	                        	is.setImageDrawable(o.GetPackageStatus());
	                        }
	                        	// The brightness and rotation icons are the Drawables stored on
	                        	// the entry by getPackages or by the handlers above.
	                        	ib.setImageDrawable(o.GetBrightnessIcon());
	                        	ir.setImageDrawable(o.GetRotationIcon());
	                        
                }
                return v;
        }
}
   
    /**
     * Posted with runOnUiThread at the end of getPackages, whether or not the scan threw.
     */
    private Runnable returnRes = new Runnable() {

        public void run() {
            // The adapter still wraps the list made in onCreate, while getPackages replaced m_packages
            // with a new one, so each entry has to be copied into the adapter here. With an empty
            // scan, only the dialog is dismissed.
            if(m_packages != null && m_packages.size() > 0){
                m_adapter.notifyDataSetChanged();
                for(int i=0;i<m_packages.size();i++)
                m_adapter.add(m_packages.get(i));
            }
            m_ProgressDialog.dismiss();
            m_adapter.notifyDataSetChanged();
        }
    };
    /**
     * Runs on the background thread started in onCreate. It builds one entry per launcher activity
     * found, so an app with two launcher activities gives two entries.
     */
    private void getPackages() {
        try {
            // A new list replaces the field, leaving the adapter's own list unchanged until
            // returnRes copies into it.
            m_packages = new ArrayList<InstalledPkg>();
            PackageManager pm = getPackageManager();
            // Matches activities that declare the main action with the launcher category.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
   		 intent.addCategory(Intent.CATEGORY_LAUNCHER);
          
   		 List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
          pm.getInstalledPackages(0);
          InstalledPkg pkg;

        	  for (ResolveInfo rInfo : list) {
       		    pkg = new InstalledPkg();
                pkg.setAppName(rInfo.activityInfo.applicationInfo.loadLabel(pm).toString());
                pkg.setPkgName(rInfo.activityInfo.packageName);
                pkg.setIcon(rInfo.activityInfo.applicationInfo.loadIcon(pm));
                // Saved settings come from the restored lists: a name in Pkg_list sets status 1, a
                // name in Rotation_list sets rotation 1, and a name in Apps_Bright_Name loads the
                // value at the same index.
                if(Pkg_list.contains(rInfo.activityInfo.packageName ))
                  pkg.setStatus((byte) 1);
                // The screen-lock Drawable is made by inflating a detached row and reading the
                // drawable back from its ImageView.
                if(pkg.getStatus()==1){
                	LayoutInflater vi;
       			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			 	View vv = vi.inflate(R.layout.row, null);
                   ImageView image = (ImageView)vv.findViewById(R.id.status);
            		image.setImageResource(R.drawable.screenlock_on);
            		pkg.setPackageStatus(image.getDrawable());
                }
                else
                	{
                	LayoutInflater vi;
       			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			 	View vv = vi.inflate(R.layout.row, null);
                   ImageView image = (ImageView)vv.findViewById(R.id.status);
            		image.setImageResource(R.drawable.screenlock_off);
            		pkg.setPackageStatus(image.getDrawable());
                	}
                // Rotation icon is chosen the same way from the rotation flag.
                if(Rotation_list.contains(rInfo.activityInfo.packageName ))
                    pkg.setRotation((byte) 1);
                if(pkg.getRotation()==1){
                	LayoutInflater vi;
       			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			 	View vv = vi.inflate(R.layout.row, null);
                	ImageView image = (ImageView)vv.findViewById(R.id.rotation);
            		image.setImageResource(R.drawable.norotate_on);
            		pkg.setRotationIcon(image.getDrawable());
                }
                else
                	{
                	LayoutInflater vi;
       			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			 	View vv = vi.inflate(R.layout.row, null);
                	ImageView image = (ImageView)vv.findViewById(R.id.rotation);
            		image.setImageResource(R.drawable.norotate_off);
            		pkg.setRotationIcon(image.getDrawable());
            		}
                if(Apps_Bright_Name.contains(rInfo.activityInfo.packageName))
                {
                	// The stored string is parsed back to an int. A non-numeric value throws and
                	// ends the scan in the catch below, leaving only the entries added so far,
                	// unsorted and without the call entry.
                	int val=Integer.parseInt(Apps_Bright_Value.get(Apps_Bright_Name.indexOf(rInfo.activityInfo.packageName)));
                	pkg.setBrightness(val);
                }
                // Brightness -1 gets the grey icon; any other value, including -2, gets the normal
                // one.
                if(pkg.getBrightness()==-1)
                	{
                	LayoutInflater vi;
       			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			 	View vv = vi.inflate(R.layout.row, null);
                	ImageView image = (ImageView)vv.findViewById(R.id.brightness);
            		image.setImageResource(R.drawable.brightness_grey);
            		pkg.setBrightnessIcon(image.getDrawable());
                	}
                else
                	{
                	LayoutInflater vi;
       			 	vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			 	View vv = vi.inflate(R.layout.row, null);
                	ImageView image = (ImageView)vv.findViewById(R.id.brightness);
            		image.setImageResource(R.drawable.brightness);
            		pkg.setBrightnessIcon(image.getDrawable());
                	}
               
                // Each entry is added before sorting, so list order here follows the query result.
                m_packages.add(pkg);
			}
       
            
            // Sorts by app name ignoring case, so "alpha" comes before "Beta".
            Comparator<InstalledPkg> comperator = new Comparator<InstalledPkg>()
                    {
                        @Override
                public int compare( InstalledPkg object1, InstalledPkg object2 )
                        {
                            return object1.getAppName().compareToIgnoreCase( object2.getAppName() );                 
                        }
                    };
                Collections.sort( m_packages, comperator );
                
                // An extra entry for calls uses the phone package name, so its screen lock and
                // brightness are stored in the same lists as real apps. Its rotation is not read
                // from Rotation_list.
                InstalledPkg callPkg = new InstalledPkg();
                callPkg.setAppName("Active call");
                callPkg.setPkgName("com.android.phone");
           	 LayoutInflater vi;
             View v = null;
             vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row, null);
             ImageView image = (ImageView)v.findViewById(R.id.icon);
        		image.setImageResource(R.drawable.call);
        		callPkg.setIcon(image.getDrawable());
        		// One inflated row serves the call entry's icon, status and brightness drawables.
        		if(Pkg_list.contains(callPkg.getPkgName()))
        			callPkg.setStatus((byte) 1);
        		if(callPkg.getStatus()==1){
	               ImageView image1 = (ImageView)v.findViewById(R.id.status);
	            		image1.setImageResource(R.drawable.screenlock_on);
	            		callPkg.setPackageStatus(image1.getDrawable());
	                }
	                else
	                	{
	                     ImageView image1 = (ImageView)v.findViewById(R.id.status);
	            		image1.setImageResource(R.drawable.screenlock_off);
	            		callPkg.setPackageStatus(image1.getDrawable());
	                	}
                	
                if(Apps_Bright_Name.contains(callPkg.getPkgName()))
                {
                	int val=Integer.parseInt(Apps_Bright_Value.get(Apps_Bright_Name.indexOf(callPkg.getPkgName())));
                	callPkg.setBrightness(val);
                }
                if(callPkg.getBrightness()==-1)
                	{
                	 ImageView image1 = (ImageView)v.findViewById(R.id.brightness);
            		image1.setImageResource(R.drawable.brightness_grey);
            		callPkg.setBrightnessIcon(image1.getDrawable());
                	}
                else
                	{
                	   ImageView image1 = (ImageView)v.findViewById(R.id.brightness);
            		image1.setImageResource(R.drawable.brightness);
            		callPkg.setBrightnessIcon(image1.getDrawable());
                	}
                // Inserted at index 0 after sorting so it stays first in the list.
                m_packages.add(0, callPkg);
          
                 // Pauses five seconds before reporting back, so the progress dialog stays up for
                 // at least that long.
                 Thread.sleep(5000);
              Log.i("ARRAY", m_packages.size() + "");
        } catch (Exception e) {
                  // Any failure is only logged; returnRes is still posted next, so the dialog is
                  // dismissed.
                  Log.e("BACKGROUND_PROC", e.getMessage());
        }
        // Hands the result to the UI thread, where the adapter and the dialog may be touched.
        runOnUiThread(returnRes);
}

	  @Override
	    protected void onStop() {
	    	super.onStop();
	        
	    }
}
