/*
 * Shows a draggable list of the codecs of one type, which is passed by name in the launch intent,
 * and lets the user reorder them and enable or disable them. onCreate attaches a SectionController
 * to the DragSortListView. CodecsLoader then loads all codecs from CodecStorage sorted by
 * priority, keeps those of the requested type in a CodecSection and binds it through a
 * SectionAdapter. A drop rearranges the section and reassigns priorities, and a checkbox change
 * sets the enabled flag directly on the shared Codec constant. onDestroy writes every codec back
 * through the same CodecStorage instance.
 */
package unique.packagename.codec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.widget.draglist.DragSortController;
import unique.packagename.widget.draglist.DragSortListView;

/**
 * Activity to reorder and enable or disable the codecs of one type.
 * The order of the list defines the codec priorities.
 */
public class CodecActivity extends InnerActivity {
	private static final String     CODECS_TYPE = "codecs_type";
	private static final String     TAG         = CodecActivity.class.getSimpleName();
    private              CodecStorage mCodecStorage;

    /**
     * The type travels as its enum name. onCreate turns it back with Codec.TYPE.valueOf, which
     * throws if the extra is missing or is not a TYPE name.
     */
    public static void startActivity(Context context, Codec.TYPE codecType) {
        Intent intent = new Intent(context, CodecActivity.class);
        intent.putExtra(CODECS_TYPE, codecType.name());
        context.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codecs_list);
		DragSortListView list = getListView();
		// The controller serves as both float view manager and touch listener, so a drag starts
		// only where startDragPosition allows it.
		SectionController c = new SectionController(list);
		c.setDragHandleId(R.id.codec_drag_handle);
		list.setFloatViewManager(c);
		list.setOnTouchListener(c);
        // The storage must exist before CodecsLoader runs, because loading reads through it and
        // commit later writes through the same instance.
        mCodecStorage = new CodecStorage();
        CodecsLoader codecsLoader = new CodecsLoader();
        Codec.TYPE type = Codec.TYPE.valueOf(getIntent().getStringExtra(CODECS_TYPE));
        codecsLoader.loadCodecs(type);
        switch (type) {
			case AUDIO:
				this.setTitle(R.string.settings_key_audio_codecs);
				break;
			case VIDEO:
				this.setTitle(R.string.settings_key_video_codecs);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// This saves every codec, not only the type on screen, because storeCodecs writes all
		// Codec values with their current in-memory state.
		commit();
		super.onDestroy();
	}

	private void commit() {
		//reorder codec list and store it in the sharedpreferences
        mCodecStorage.storeCodecs(this);
	}

	/**
	 * Loads, filters and binds the codecs synchronously on the calling thread.
	 */
	private class CodecsLoader {
	    public void loadCodecs(Codec.TYPE codecType) {
	        List<Codec> codecList = mCodecStorage.loadSortedCodecs(CodecActivity.this);
	        CodecSection filteredCodecs = filterCodecs(codecType, codecList);
            publishSections(filteredCodecs);
        }

        private void publishSections(CodecSection codecList) {
            DragSortListView listView = getListView();
            Context context = CodecActivity.this;
            SectionAdapter codecsAdapter = new SectionAdapter(context, codecList);
            listView.setAdapter(codecsAdapter);
        }

        private CodecSection filterCodecs(Codec.TYPE codecType, List<Codec> codecs) {
            List<Codec> filteredCodecs = new ArrayList<Codec>(codecs.size());
            // Filtering keeps the priority order of the loaded list, so the section starts sorted
            // by priority.
            for (Codec codec : codecs) {
                if (codec.getType() == codecType) {
                    filteredCodecs.add(codec);
                }
            }
            return new CodecSection(filteredCodecs);
        }
    }

    /**
	 * Adapter to display the codecs of one section in the list.
	 */
	private static class SectionAdapter extends ArrayAdapter<Codec> implements DragSortListView.DropListener {
		/**
		 * super gets no backing list, so getCount and getItem are overridden to read from the
		 * CodecSection instead.
		 */
		private LayoutInflater mInflater;
		private Context mContext;
        private CodecSection mSections;

		/**
		 * Writes checkbox changes into whichever codec the recycled row currently shows. While the
		 * codec is null, changes are ignored.
		 */
		private static class CodecCheckBoxListener implements CompoundButton.OnCheckedChangeListener {

			private Codec mCodec;

			public void setCodec(Codec codec) {
				mCodec = codec;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
                Codec codec = mCodec;
                if (codec != null) {
                    codec.setEnable(isChecked);
                }
            }
		}

		private static class ViewHolder {
			TextView label;
			CheckBox enabled;
			CodecCheckBoxListener listener;
		}

		public SectionAdapter(Context ctx, CodecSection section) {
			super(ctx, R.layout.codecs_list_item);
			mContext = ctx;
			mSections = section;
			mInflater = (LayoutInflater)ctx.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		// call back from DragSortListView
		@Override
		public void drop(int from, int to) {
			Log.v(TAG, String.format("CodecsActivity drop %d->%d", from, to));
			if (from != to) {
				mSections.moveCodec(from, to);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
            return mSections.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public Codec getItem(int position) {
            return mSections.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so a codec's id changes when it is moved.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v;
			// A recycled row already carries its ViewHolder as its tag. A new row gets its own
			// listener, attached once, which updateView later points at the current codec.
			if (convertView != null) {
				v = convertView;
				holder = (ViewHolder)v.getTag();
			} else {
				holder = new ViewHolder();
				v = mInflater.inflate(R.layout.codecs_list_item, parent, false);
				holder.label = (TextView)v.findViewById(R.id.codec_name);
				holder.enabled = (CheckBox)v.findViewById(R.id.codec_enabled);
				holder.listener = new CodecCheckBoxListener();
				holder.enabled.setOnCheckedChangeListener(holder.listener);
				v.setTag(holder);
			}
			updateView(position, holder);
			return v;

		}

		/**
		 * Binds the codec name and enabled state to the row.
		 */
		private void updateView(int position, ViewHolder holder) {
			Codec codec = getItem(position);
			holder.label.setText(getCodecName(codec));
			//turn off listener for previous state
			holder.listener.setCodec(null);
			// Because the listener's codec was cleared just before, this setChecked cannot write
			// the new row's state into the codec the row showed previously.
			holder.enabled.setChecked(codec.isEnable());
			//set latest codec reference
			holder.listener.setCodec(codec);
		}

		private CharSequence getCodecName(Codec value) {
			return mContext.getString(value.getTitleId());
		}

	}

	/**
	 * Allows dragging only for touches outside
	 * the left third of the list.
	 */
	private class SectionController extends DragSortController {

		DragSortListView mDslv;

		public SectionController(DragSortListView dslv) {
			super(dslv, 0, 0, 0);
			setRemoveEnabled(false);
			mDslv = dslv;
		}

		/**
		 * Return the position to start dragging, based on the touch
		 * event data.
		 */
		@Override
		public int startDragPosition(MotionEvent ev) {
			// Takes the drag handle hit position and cancels it with -1 when the touch x falls in
			// the left third. For example, on a list 900 px wide, any x of 300 or less returns -1.
			int res = super.dragHandleHitPosition(ev);
			int width = mDslv.getWidth();
			if ((int)ev.getX() <= (width / 3)) {
				res = -1;
			}
			return res;
		}

	}

    /**
     * Holds the filtered codecs and a snapshot of their starting priorities, indexed by position.
     * Priorities belong to positions, so a moved codec takes the priority of the slot it lands in.
     */
    private static class CodecSection {
        private List<Codec> mCodecs;
        private int[]       mCodecPriorities;

        public CodecSection(List<Codec> codecs) {
            mCodecs = codecs;
            storeInitialCodecPriorities();
        }

        private void storeInitialCodecPriorities() {
            mCodecPriorities = new int[mCodecs.size()];
            for (int i = 0; i < mCodecPriorities.length; ++i) {
                Codec codec = mCodecs.get(i);
                mCodecPriorities[i] = codec.getPriority();
            }
        }

        public int size() {
            return  mCodecs.size();
        }

        /**
         * Reassigns the snapshot priorities by position. For example, codecs A, B, C with
         * priorities 1, 3, 5 become C, A, B after moving C to 0, giving C=1, A=3 and B=5.
         */
        private void updatePriorities() {
            for (int i = 0; i < mCodecPriorities.length; ++i) {
                Codec key = mCodecs.get(i);
                key.setPriority(mCodecPriorities[i]);
            }
        }

        public void moveCodec(int from, int to) {
            //remove item and add again
            mCodecs.add(to, mCodecs.remove(from));
            updatePriorities();
        }

        public Codec get(int location) {
            Codec codec = mCodecs.get(location);
            return codec;
        }

        @Override
        public String toString() {
            return String.format("Section codecs:%d", mCodecs.size());
        }
    }

    @Override
    public Fragment getFragment() {
        // Returns no fragment; the content comes from the codecs_list layout.
        return null;
    }

    private DragSortListView getListView() {
        // The layout must hold a DragSortListView with id android.R.id.list, otherwise this cast
        // fails.
        return (DragSortListView)findViewById(android.R.id.list);
    }
}
