package com.melsavik.workoutlog;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter for the routine editing list. Each row is a String[] whose [4] flag and [5] link
 * position describe superset links between neighbouring strength exercises; clicks, drags and
 * deletes rewrite those fields on the rows around the one touched.
 */
public class RoutineEditAdapter extends RecyclerView.Adapter<RoutineEditAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {
    /**
     * Both lists are the caller's own instances, so changes made here are seen by whoever passed
     * them in.
     */
    private ArrayList<String[]> exerciseList = new ArrayList<String[]>();
    /**
     * Collects rows that were deleted but already had an SQLItemId. The caller passes this list in
     * and reads it back.
     */
    private ArrayList<String[]> exerciseListDel = new ArrayList<String[]>();
    private Context mContext;
    private TypedValue mTypedValue;

    private String TAG = "SWL.RoutineEditAdapter";

    /**
     * Used so the drag handle can start a drag as soon as it is pressed, instead of waiting for
     * the long press that opens the options dialog.
     */
    private final OnDragStartListener mDragStartListener;
    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    /*
    ArrayList<String[]> exerciseList  -> [0] exercisename   [1] SQLItemId (empty for new items)  [2] route    [3] type (strength or cardio) [4] linked flag [5] link position (top, bottom, both, none)  [6] itemid
     */
    public RoutineEditAdapter(Context mContext, OnDragStartListener mDragStartListener, ArrayList<String[]> exerciseList, ArrayList<String[]> exerciseListDel, TypedValue mTypedValue) {
        this.mContext = mContext;
        this.mDragStartListener = mDragStartListener;
        this.exerciseListDel = exerciseListDel;
        this.exerciseList = exerciseList;
        this.mTypedValue = mTypedValue;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.routineeditlistview, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);
        return vh;

    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        holder.textView.setText(exerciseList.get(position)[0]);
        // This listener is set on every bind, so a recycled holder always points at its current
        // holder.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts the drag, which makes it begin on touch with no long
                // press.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onDragStarted(holder);
                }
                // Returning false leaves the touch unconsumed, so other handlers still receive it.
                return false;
            }
        });
        // Only strength rows get link buttons and a tag. Cardio rows hide both layouts.
        if(exerciseList.get(position)[3].equalsIgnoreCase("strength")){ //if strength, then link button. else hide any
            // The tag holds the bind-time index. Every link change calls notifyDataSetChanged,
            // which refreshes it.
            holder.link.setTag(position);
            holder.linked.setTag(position);
            if(exerciseList.get(position)[4].equalsIgnoreCase("true")){ //if linked, then show linked button
                holder.notlinkedLL.setVisibility(View.GONE);
                holder.linkedLL.setVisibility(View.VISIBLE);
                if(exerciseList.get(position)[5].equalsIgnoreCase("top")){
                    holder.linked.setBackgroundResource(R.drawable.link_active_top);
                } else if(exerciseList.get(position)[5].equalsIgnoreCase("bottom")){
                    holder.linked.setBackgroundResource(R.drawable.link_active_bottom);
                } else{ //then middle
                    holder.linked.setBackgroundResource(R.drawable.link_active);
                }
            } else { //if not linked, then show not linked button
                holder.notlinkedLL.setVisibility(View.VISIBLE);
                holder.linkedLL.setVisibility(View.GONE);
            }
        } else{ //hide both
            holder.notlinkedLL.setVisibility(View.GONE);
            holder.linkedLL.setVisibility(View.GONE);
        }
        // One shared listener serves both buttons. It tells rows apart by the tag.
        holder.link.setOnClickListener(mLinkClickListener);
        holder.linked.setOnClickListener(mLinkClickListener);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This cast requires the Context to be a RoutineEditActivity.
                FragmentManager fm = ((RoutineEditActivity) mContext).getSupportFragmentManager();
                // Passes the name, the route and the bind-time position to the options dialog.
                RoutineActivityOptionsDialog routineActivityOptionsDialog = RoutineActivityOptionsDialog.newInstance(exerciseList.get(position)[0], exerciseList.get(position)[2], position);
                routineActivityOptionsDialog.show(fm, "routineActivityOptionsDialog");
                // Returning false does not consume the long press.
                return false;
            }
        });
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The same String[] object is moved, so any link edits made to it earlier travel with it.
        String[] item = exerciseList.get(fromPosition);
        exerciseList.remove(fromPosition);
        exerciseList.add(toPosition, item);
        // Only the move is animated here. The link fields are rewritten once, when the drag ends,
        // in onItemClear.
        notifyItemMoved(fromPosition,toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public int getItemCount() {
        return exerciseList.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView textView;
        public final ImageView handleView;
        public final Button link;
        public final Button linked;
        private int startLoc;
        public final LinearLayout linkedLL;
        public final LinearLayout notlinkedLL;

        public ItemViewHolder(View itemView){
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            handleView = (ImageView) itemView.findViewById(R.id.drag_handle);
            link = (Button) itemView.findViewById(R.id.notlinkedButton);
            linked = (Button) itemView.findViewById(R.id.linkedButton);
            linkedLL = (LinearLayout) itemView.findViewById(R.id.linked);
            notlinkedLL = (LinearLayout) itemView.findViewById(R.id.notlinked);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while it is being dragged.
            itemView.setBackgroundColor(mContext.getResources().getColor(R.color.listViewSeleted));
            // The position is captured when the drag begins, so onItemClear can tell where the row
            // came from. onItemMove alone only reports single steps.
            startLoc = getAdapterPosition();
        }

        @Override
        public void onItemClear() {
            // Restores the background from a theme attribute the caller resolved into mTypedValue.
            // This undoes the highlight set in onItemSelected.
            itemView.setBackgroundResource(mTypedValue.resourceId);
            // startLoc is recorded in onItemSelected. If the row is dropped where it started, the
            // links are left untouched.
            if(getAdapterPosition() != startLoc){
                changeLink(startLoc, getAdapterPosition());
            }
        }
    }

    /**
     * Toggles the link between the clicked strength row and a neighbour. The button tag holds the
     * row index set in onBindViewHolder. Link positions read as follows: "bottom" is linked to the
     * row below, "top" to the row above, "both" to each, and "none" to neither.
     */
    private View.OnClickListener mLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag was stored as an Integer by setTag(position), so this cast unboxes it. Only
            // strength rows get a tag, but only their buttons are visible.
            int position = (int) view.getTag();
            if(position >=0){ //just in case
                if(exerciseList.size() > 1){
                    // The first row can only link downward, and the last row only upward. The
                    // cardio check on the neighbour blocks links into a cardio row.
                    if(position == 0){ //first in list (vs last)
                        if(!exerciseList.get(position + 1)[3].equalsIgnoreCase("cardio")){ //if not cardio
                            // With more than two rows, the next row may already be linked further
                            // down. Its "bottom" has to become "both" instead of being overwritten
                            // with "top".
                            if (exerciseList.size() > 2) { //if more than 2 exercises
                                if (exerciseList.get(position)[5].equalsIgnoreCase("none")) { //if un-linked, link with next one
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "bottom";
                                    if (exerciseList.get(position + 1)[5].equalsIgnoreCase("bottom")) {
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "both";
                                    } else {
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "top";
                                    }
                                } else { //if already linked, unlink
                                    exerciseList.get(position)[4] = "false";
                                    exerciseList.get(position)[5] = "none";
                                    // A next row marked "top" was linked only to this row, so
                                    // dropping this link leaves it single.
                                    if (exerciseList.get(position + 1)[5].equalsIgnoreCase("top")) { //if next one is top, unlink both
                                        exerciseList.get(position + 1)[4] = "false";
                                        exerciseList.get(position + 1)[5] = "none";
                                    } else { //next one stays linked with the ones below it
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "bottom";
                                    }
                                }
                            } else { //just two in list
                                if (exerciseList.get(position)[5].equalsIgnoreCase("none")) { //if un-linked, link both
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "bottom";
                                    exerciseList.get(position + 1)[4] = "true";
                                    exerciseList.get(position + 1)[5] = "top";
                                } else { //unlink both
                                    exerciseList.get(position)[4] = "false";
                                    exerciseList.get(position)[5] = "none";
                                    exerciseList.get(position + 1)[4] = "false";
                                    exerciseList.get(position + 1)[5] = "none";
                                }
                            }
                        }
                    } else if (exerciseList.size() - 1 == position){ //last of list
                        if(!exerciseList.get(position - 1)[3].equalsIgnoreCase("cardio")) { //if not cardio above, then do link stuff
                            if (exerciseList.size() > 2) { //if more than 2 exercises
                                if (exerciseList.get(position)[5].equalsIgnoreCase("none")) { //if un-linked, link with previous one
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "top";
                                    if (exerciseList.get(position - 1)[5].equalsIgnoreCase("top")) {
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "both";
                                    } else {
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "bottom";
                                    }
                                } else { //if already linked, unlink
                                    exerciseList.get(position)[4] = "false";
                                    exerciseList.get(position)[5] = "none";
                                    if (exerciseList.get(position - 1)[5].equalsIgnoreCase("bottom")) { //if previous one is bottom, unlink both
                                        exerciseList.get(position - 1)[4] = "false";
                                        exerciseList.get(position - 1)[5] = "none";
                                    } else { //previous one stays linked with the ones above it
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "top";
                                    }
                                }
                            } else { //just two in list
                                if (exerciseList.get(position)[5].equalsIgnoreCase("none")) { //if un-linked, link both
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "top";
                                    exerciseList.get(position - 1)[4] = "true";
                                    exerciseList.get(position - 1)[5] = "bottom";
                                } else { //unlink both
                                    exerciseList.get(position)[4] = "false";
                                    exerciseList.get(position)[5] = "none";
                                    exerciseList.get(position - 1)[4] = "false";
                                    exerciseList.get(position - 1)[5] = "none";
                                }
                            }
                        }
                    } else { //middle of list
                        // A middle row can link only if at least one neighbour is not cardio. When
                        // the row above is cardio, linking goes downward; otherwise it goes
                        // upward.
                        if (!exerciseList.get(position + 1)[3].equalsIgnoreCase("cardio") || !exerciseList.get(position - 1)[3].equalsIgnoreCase("cardio")) { //if not cardio stuff
                            if (exerciseList.get(position)[5].equalsIgnoreCase("none")) { //if not linked, link with the one after if above is cardio, otherwise with the one before
                                if (exerciseList.get(position - 1)[3].equalsIgnoreCase("cardio")) {
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "bottom";
                                    if (exerciseList.get(position + 1)[5].equalsIgnoreCase("bottom")) { //if column below the last, just add to the link group
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "both";
                                    } else { //if column isn't linked, then add it as a new link group with this one
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "top";
                                    }
                                } else {
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "top";
                                    if (exerciseList.get(position - 1)[5].equalsIgnoreCase("top")) {
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "both";
                                    } else {
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "bottom";
                                    }
                                }
                            } else if (exerciseList.get(position)[5].equalsIgnoreCase("top")) { //if top, unlink from above and link with below
                                if (exerciseList.get(position + 1)[3].equalsIgnoreCase("cardio")) {
                                    exerciseList.get(position)[4] = "false";
                                    exerciseList.get(position)[5] = "none";
                                    if (exerciseList.get(position - 1)[5].equalsIgnoreCase("both")) { //if both, set above to top
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "top";
                                    } else {
                                        exerciseList.get(position - 1)[4] = "false";
                                        exerciseList.get(position - 1)[5] = "none";
                                    }
                                } else {
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "bottom";
                                    if (exerciseList.get(position - 1)[5].equalsIgnoreCase("both")) { //if both, set above to top
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "top";
                                    } else {
                                        exerciseList.get(position - 1)[4] = "false";
                                        exerciseList.get(position - 1)[5] = "none";
                                    }
                                    if (exerciseList.get(position + 1)[5].equalsIgnoreCase("bottom")) { //if bottom, set below to both
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "both";
                                    } else {
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "top";
                                    }
                                }
                            } else if (exerciseList.get(position)[5].equalsIgnoreCase("bottom")) { //if bottom, unlink from below or also link with above
                                if (exerciseList.get(position - 1)[3].equalsIgnoreCase("cardio")) {
                                    exerciseList.get(position)[4] = "false";
                                    exerciseList.get(position)[5] = "none";
                                    if (exerciseList.get(position + 1)[5].equalsIgnoreCase("both")) { //if both, set below to bottom
                                        exerciseList.get(position + 1)[4] = "true";
                                        exerciseList.get(position + 1)[5] = "bottom";
                                    } else {
                                        exerciseList.get(position + 1)[4] = "false";
                                        exerciseList.get(position + 1)[5] = "none";
                                    }
                                } else {
                                    exerciseList.get(position)[4] = "true";
                                    exerciseList.get(position)[5] = "both";
                                    if (exerciseList.get(position - 1)[5].equalsIgnoreCase("top")) { //if top, set above to both
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "both";
                                    } else {
                                        exerciseList.get(position - 1)[4] = "true";
                                        exerciseList.get(position - 1)[5] = "bottom";
                                    }
                                }
                            } else { //middle
                                exerciseList.get(position)[4] = "false";
                                exerciseList.get(position)[5] = "none";
                                if (exerciseList.get(position - 1)[5].equalsIgnoreCase("both")) { //if both, set above to top
                                    exerciseList.get(position - 1)[4] = "true";
                                    exerciseList.get(position - 1)[5] = "top";
                                } else {
                                    exerciseList.get(position - 1)[4] = "false";
                                    exerciseList.get(position - 1)[5] = "none";
                                }
                                if (exerciseList.get(position + 1)[5].equalsIgnoreCase("both")) { //if both, set below to bottom
                                    exerciseList.get(position + 1)[4] = "true";
                                    exerciseList.get(position + 1)[5] = "bottom";
                                } else {
                                    exerciseList.get(position + 1)[4] = "false";
                                    exerciseList.get(position + 1)[5] = "none";
                                }
                            }
                        }
                    }
                }
            }
            // A full refresh is needed because neighbouring rows change their link icon too, not
            // just the clicked one.
            notifyDataSetChanged();
        }
    };

    /**
     * Repairs link positions after a drag that took an item from index "from" to index "to". The
     * first block fixes the group left behind at "from"; the !adjacent block then fits the moved
     * row into whatever surrounds "to". Every row this reaches must have valid [3], [4] and [5]
     * fields.
     */
    public void changeLink(int from, int to){
        // Adjacent means a one-step move, e.g. 3 -> 4 or 4 -> 3. The two rows simply traded
        // places, so their links are swapped or merged instead of being cut and re-inserted.
        boolean adjacent = false;
        if (from > to){
            if(from - to == 1){
                adjacent = true;
            }
        } else { //to > from
            if (to - from == 1){
                adjacent = true;
            }
        }
        /***************************************************************************
         * different rules based on if it's from the first one in the list            *
         * or from the last one in the list or otherwise
         */
        if (from == 0) { //if from is first item in list
            // These branches use "to + 1" and "from + 1" with no bounds check. They rely on the
            // list having a row below index 0.
            if (exerciseList.get(from)[4].equalsIgnoreCase("true")) { //if from was linked
                if (adjacent) { //if from is adjacent to to, then merge. otherwise, unlinks
                    if (exerciseList.get(to)[3].equalsIgnoreCase("cardio")) { //if it's cardio, then just unlink and erase one from other
                        exerciseList.get(from)[4] = "false";
                        exerciseList.get(from)[5] = "none";
                        if (exerciseList.get(to + 1)[5].equalsIgnoreCase("both")) { //if the one below is both, move to bottom position
                            exerciseList.get(to + 1)[4] = "true";
                            exerciseList.get(to + 1)[5] = "bottom";
                        } else if (exerciseList.get(to + 1)[5].equalsIgnoreCase("top")) { //if the one below is top, unlink
                            exerciseList.get(to + 1)[4] = "false";
                            exerciseList.get(to + 1)[5] = "none";
                        }
                    } else { //to is not cardio
                        if (exerciseList.get(from)[5].equalsIgnoreCase("both")) {
                            exerciseList.get(from)[4] = "true";
                            exerciseList.get(from)[5] = "bottom";
                            exerciseList.get(to)[4] = "true";
                            exerciseList.get(to)[5] = "both";
                        } else if (exerciseList.get(from)[5].equalsIgnoreCase("bottom")) { //from was "bottom"
                            exerciseList.get(to)[4] = "true";
                            exerciseList.get(to)[5] = "both";
                        } else { //from was "top"
                            exerciseList.get(from)[4] = "true";
                            exerciseList.get(from)[5] = "bottom";
                            exerciseList.get(to)[4] = "true";
                            exerciseList.get(to)[5] = "top";
                        }
                    }
                } else  if (exerciseList.get(from)[5].equalsIgnoreCase("top")) { //if top of the group, just unlink from
                        exerciseList.get(from)[4] = "false";
                        exerciseList.get(from)[5] = "none";
                    } else { //otherwise set from to bottom
                        exerciseList.get(from)[4] = "true";
                        exerciseList.get(from)[5] = "bottom";
                    }
            } else { //not linked to begin with
                if (adjacent) {
                    exerciseList.get(from)[4] = "false"; //set both to not linked
                    exerciseList.get(from)[5] = "none";
                    exerciseList.get(to)[4] = "false";
                    exerciseList.get(to)[5] = "none";
                } else { //nothing linked, but taking something from the some group
                    exerciseList.get(from)[4] = "false";
                    exerciseList.get(from)[5] = "none";
                    if (exerciseList.get(from + 1)[5].equalsIgnoreCase("both")) { //if the one below is both, move to bottom position
                        exerciseList.get(from + 1)[4] = "true";
                        exerciseList.get(from + 1)[5] = "bottom";
                    } else if (exerciseList.get(from + 1)[5].equalsIgnoreCase("top")) { //if the one below is top, unlink
                        exerciseList.get(from + 1)[4] = "false";
                        exerciseList.get(from + 1)[5] = "none";
                    }
                }
            }
        } else if (from == exerciseList.size() - 1) { //last item in list
            // This mirrors the from == 0 case, using the rows above instead of the rows below.
            if (exerciseList.get(from)[4].equalsIgnoreCase("true")) { //if from was linked
                if (adjacent) { //if from is adjacent to to, then merge. otherwise, unlinks
                    if (exerciseList.get(to)[3].equalsIgnoreCase("cardio")) { //if it's cardio, then just unlink and erase one from other
                        exerciseList.get(from)[4] = "false";
                        exerciseList.get(from)[5] = "none";
                        if (exerciseList.get(to - 1)[5].equalsIgnoreCase("both")) { //if the one above is both, move to top position
                            exerciseList.get(to - 1)[4] = "true";
                            exerciseList.get(to - 1)[5] = "top";
                        } else if (exerciseList.get(to - 1)[5].equalsIgnoreCase("bottom")) { //if the one above is bottom, unlink
                            exerciseList.get(to - 1)[4] = "false";
                            exerciseList.get(to - 1)[5] = "none";
                        }
                    } else { //to is not cardio
                        if (exerciseList.get(from)[5].equalsIgnoreCase("both")) {
                            exerciseList.get(from)[4] = "true";
                            exerciseList.get(from)[5] = "top";
                            exerciseList.get(to)[4] = "true";
                            exerciseList.get(to)[5] = "both";
                        } else if (exerciseList.get(from)[5].equalsIgnoreCase("top")) { //from was "top"
                            if(exerciseList.get(to - 1)[5].equalsIgnoreCase("both") || exerciseList.get(to - 1)[5].equalsIgnoreCase("bottom")){
                                exerciseList.get(to)[4] = "true";
                                exerciseList.get(to)[5] = "both";
                            } else {
                                exerciseList.get(to - 1)[4] = "false";
                                exerciseList.get(to - 1)[5] = "none";
                            }
                        } else { //from was "bottom"
                            exerciseList.get(from)[4] = "true";
                            exerciseList.get(from)[5] = "top";
                            exerciseList.get(to)[4] = "true";
                            exerciseList.get(to)[5] = "bottom";
                        }
                    }
                } else  if (exerciseList.get(from)[5].equalsIgnoreCase("bottom")) { //if bottom of the group, just unlink from
                    exerciseList.get(from)[4] = "false";
                    exerciseList.get(from)[5] = "none";
                } else { //otherwise set from to top
                    exerciseList.get(from)[4] = "true";
                    exerciseList.get(from)[5] = "top";
                }
            } else { //not linked to begin with, and at bottom of list
                if (adjacent) {
                    exerciseList.get(from)[4] = "false"; //set both to not linked
                    exerciseList.get(from)[5] = "none";
                    exerciseList.get(to)[4] = "false";
                    exerciseList.get(to)[5] = "none";
                } else { //nothing linked, but taking something from the some group
                    exerciseList.get(from)[4] = "false";
                    exerciseList.get(from)[5] = "none";
                    if (exerciseList.get(from - 1)[5].equalsIgnoreCase("both")) { //if the one above is both, move to top position
                        exerciseList.get(from - 1)[4] = "true";
                        exerciseList.get(from - 1)[5] = "top";
                    } else if (exerciseList.get(from - 1)[5].equalsIgnoreCase("bottom")) { //if the one above is bottom, unlink
                        exerciseList.get(from - 1)[4] = "false";
                        exerciseList.get(from - 1)[5] = "none";
                    }
                }
            }

        } else if (from > 0 && from < exerciseList.size() - 1) { //everything else
            if (exerciseList.get(from)[4].equalsIgnoreCase("true")) { //if from was linked ********linked********
                // When both rows in an adjacent swap are linked, only the link positions are
                // exchanged. Each row keeps its [4] flag, which is "true" on both.
                if (adjacent) { //if from is adjacent to to, then merge (or swap?). otherwise, remove
                    if (exerciseList.get(to)[4].equalsIgnoreCase("true")) {
                        String temp = exerciseList.get(from)[5];
                        exerciseList.get(from)[5] = exerciseList.get(to)[5]; //quick swap
                        exerciseList.get(to)[5] = temp;
                    } else if((exerciseList.get(to - 1)[5].equalsIgnoreCase("both") || exerciseList.get(to - 1)[5].equalsIgnoreCase("bottom")) && (exerciseList.get(to + 1)[5].equalsIgnoreCase("both") || exerciseList.get(to + 1)[5].equalsIgnoreCase("top")) && exerciseList.get(to)[3].equalsIgnoreCase("strength")){ //if other linked to place it between
                        exerciseList.get(to)[4] = "true";
                        exerciseList.get(to)[5] = "both";
                    } else { //remove from from current group and fix the neighbour of to
                        exerciseList.get(from)[4] = "false";
                        exerciseList.get(from)[5] = "none";
                        // The "to > 0" and "to < size - 1" guards keep the neighbour lookups
                        // inside the list bounds.
                        if (to < from && to > 0) { //if to is above from
                            if (exerciseList.get(to - 1)[5].equalsIgnoreCase("both")) {
                                exerciseList.get(to - 1)[4] = "true";
                                exerciseList.get(to - 1)[5] = "top";
                            } else {
                                exerciseList.get(to - 1)[4] = "false";
                                exerciseList.get(to - 1)[5] = "none";
                            }
                        } else if (to > from && to < exerciseList.size() - 1) { //if to is below from
                            if (exerciseList.get(to + 1)[5].equalsIgnoreCase("both")) {
                                exerciseList.get(to + 1)[4] = "true";
                                exerciseList.get(to + 1)[5] = "bottom";
                            } else {
                                exerciseList.get(to + 1)[4] = "false";
                                exerciseList.get(to + 1)[5] = "none";
                            }
                        }
                    }
                } else { //if from is at top or middle or bottom of group, remove from
                    // Non-adjacent move of a linked row: the row that slid into "from" is checked
                    // against its new neighbours and trimmed to "top", "bottom" or "none" to
                    // match.
                    if (exerciseList.get(from)[5].equalsIgnoreCase("both")) { //middle
                        if(!exerciseList.get(from - 1)[5].equalsIgnoreCase("none") && !exerciseList.get(from - 1)[5].equalsIgnoreCase("top")){ //if linked to the one above
                            if (exerciseList.get(from + 1)[5].equalsIgnoreCase("none") || exerciseList.get(from + 1)[5].equalsIgnoreCase("bottom")) { //and not linked to the one below, set from as end of the upper group
                                exerciseList.get(from)[4] = "true";
                                exerciseList.get(from)[5] = "top";
                            }
                        } else { //if none above or top, set from as start of the lower group
                            exerciseList.get(from)[4] = "true";
                            exerciseList.get(from)[5] = "bottom";
                        }
                    } else if (exerciseList.get(from)[5].equalsIgnoreCase("top")) { //if top
                        if((exerciseList.get(from - 1)[5].equalsIgnoreCase("none") || exerciseList.get(from - 1)[5].equalsIgnoreCase("top"))){ //if none above or another top, then remove from
                            exerciseList.get(from)[4] = "false";
                            exerciseList.get(from)[5] = "none";
                        }
                    } else if (exerciseList.get(from)[5].equalsIgnoreCase("bottom")) { //if bottom
                        if((exerciseList.get(from + 1)[5].equalsIgnoreCase("none") || exerciseList.get(from + 1)[5].equalsIgnoreCase("bottom"))){ //if none below or another bottom, then remove from
                            exerciseList.get(from)[4] = "false";
                            exerciseList.get(from)[5] = "none";
                        }
                    }
                }
            } else { //not linked to begin with, in middle
                // The row at "from" was unlinked and the move was one step. A linked row at "to"
                // loses its link, and the neighbour on the far side of "from" is closed off.
                if (adjacent) {
                    if (exerciseList.get(to)[4].equalsIgnoreCase("true")) { //if to is linked
                        exerciseList.get(to)[4] = "false"; //set to not linked
                        exerciseList.get(to)[5] = "none";
                        if (to < from) { //moving up
                            if (exerciseList.get(from + 1)[5].equalsIgnoreCase("both")) { //if below is both, move below to bottom position
                                exerciseList.get(from + 1)[4] = "true";
                                exerciseList.get(from + 1)[5] = "bottom";
                            } else { //otherwise just unlink below
                                exerciseList.get(from + 1)[4] = "false";
                                exerciseList.get(from + 1)[5] = "none";
                            }
                        } else { //moving down
                            if (exerciseList.get(from - 1)[5].equalsIgnoreCase("both")) { //if above is both, move to top position
                                exerciseList.get(from - 1)[4] = "true";
                                exerciseList.get(from - 1)[5] = "top";
                            } else { //otherwise just unlink above
                                exerciseList.get(from - 1)[4] = "false";
                                exerciseList.get(from - 1)[5] = "none";
                            }
                        }
                    }
                } else { //moving up or down, but in non-linked group
                    // In the middle of the list, both "from - 1" and "from + 1" exist, so both
                    // neighbours are repaired without bounds checks.
                    if (exerciseList.get(from - 1)[5].equalsIgnoreCase("both")) { //if above is both, move to top position
                        exerciseList.get(from - 1)[4] = "true";
                        exerciseList.get(from - 1)[5] = "top";
                    } else if (exerciseList.get(from - 1)[5].equalsIgnoreCase("bottom")) { //if above is bottom, unlink
                        exerciseList.get(from - 1)[4] = "false";
                        exerciseList.get(from - 1)[5] = "none";
                    }
                    if (exerciseList.get(from + 1)[5].equalsIgnoreCase("top")) { //if below is top, unlink
                        exerciseList.get(from + 1)[4] = "false";
                        exerciseList.get(from + 1)[5] = "none";
                    } else if (exerciseList.get(from + 1)[5].equalsIgnoreCase("both")) { //if below is both, set it to bottom
                        exerciseList.get(from + 1)[4] = "true";
                        exerciseList.get(from + 1)[5] = "bottom";
                    }
                }
            }
        }

        // After a move of two or more steps, the moved row at "to" joins a group only if its new
        // neighbours already link across that slot. Otherwise it is unlinked and the neighbours it
        // split are closed off.
        if (!adjacent) { //if it's not an adjacent shift, then just scoot it
            // changeLink runs after onItemMove has already reordered the list. So "from" and "to"
            // are indices in the new order: the dragged row now sits at "to", and the row at
            // "from" is whichever neighbour shifted into the old slot.
            if (to > 0 && to < exerciseList.size()-1) { //if between first and last item in list, do a linking analysis, add it as middle
                // The moved row sits between a row linked downward ("both"/"bottom") and a row
                // linked upward ("both"/"top"), so it becomes the middle of that group. This only
                // happens for strength rows.
                if((exerciseList.get(to - 1)[5].equalsIgnoreCase("both") || exerciseList.get(to - 1)[5].equalsIgnoreCase("bottom")) && (exerciseList.get(to + 1)[5].equalsIgnoreCase("both") || exerciseList.get(to + 1)[5].equalsIgnoreCase("top")) && exerciseList.get(to)[3].equalsIgnoreCase("strength")){ //if another linked to place it between
                    exerciseList.get(to)[4] = "true";
                    exerciseList.get(to)[5] = "both";
                } else if (exerciseList.get(to - 1)[5].equalsIgnoreCase("top") && exerciseList.get(to)[3].equalsIgnoreCase("strength") && exerciseList.get(to)[4].equalsIgnoreCase("true")) { //if above is the end of a group, join that group
                    exerciseList.get(to)[4] = "true";
                    exerciseList.get(to)[5] = "top";
                    exerciseList.get(to - 1)[5] = "both";
                } else if (exerciseList.get(to + 1)[5].equalsIgnoreCase("bottom") && exerciseList.get(to)[3].equalsIgnoreCase("strength") && exerciseList.get(to)[4].equalsIgnoreCase("true")) { //if it's the start of a group, put it with the group
                    exerciseList.get(to)[4] = "true";
                    exerciseList.get(to)[5] = "bottom";
                    exerciseList.get(to + 1)[5] = "both";
                } else { //if it's not linked to another column, then remove it altogether
                    exerciseList.get(to)[4] = "false";
                    exerciseList.get(to)[5] = "none";
                    if (exerciseList.get(to - 1)[5].equalsIgnoreCase("both")) { //if both, set above to top
                        exerciseList.get(to - 1)[4] = "true";
                        exerciseList.get(to - 1)[5] = "top";
                    } else if (exerciseList.get(to - 1)[5].equalsIgnoreCase("bottom")) { //if above is bottom, remove the above
                        exerciseList.get(to - 1)[4] = "false";
                        exerciseList.get(to - 1)[5] = "none";
                    }
                    if (exerciseList.get(to + 1)[5].equalsIgnoreCase("both")) { //if both, set below to bottom
                        exerciseList.get(to + 1)[4] = "true";
                        exerciseList.get(to + 1)[5] = "bottom";
                    } else if (exerciseList.get(to + 1)[5].equalsIgnoreCase("top")) { //if below is top, unlink
                        exerciseList.get(to + 1)[4] = "false";
                        exerciseList.get(to + 1)[5] = "none";
                    }
                }
            } else { //first or last of list
                // At index 0 only the row below is checked, and at the last index only the row
                // above. That keeps every neighbour lookup inside the list bounds.
                if(to == 0 && exerciseList.get(to + 1)[5].equalsIgnoreCase("bottom") && exerciseList.get(to)[3].equalsIgnoreCase("strength") && exerciseList.get(to)[4].equalsIgnoreCase("true")){ //if it's first, but one below is linked on bottom, and this one is linked, then just link in with that one
                    exerciseList.get(to)[4] = "true";
                    exerciseList.get(to)[5] = "bottom";
                    exerciseList.get(to + 1)[5] = "both";
                } else if(to == exerciseList.size()-1 && exerciseList.get(to - 1)[5].equalsIgnoreCase("top") && exerciseList.get(to)[3].equalsIgnoreCase("strength") && exerciseList.get(to)[4].equalsIgnoreCase("true")){ //if it's last, but one above is linked on top, and this one is linked, then just link in with that one
                    exerciseList.get(to)[4] = "true";
                    exerciseList.get(to)[5] = "top";
                    exerciseList.get(to - 1)[5] = "both";
                } else { //unlink to and reset the values of its existing neighbour
                    exerciseList.get(to)[4] = "false";
                    exerciseList.get(to)[5] = "none";
                    // The bounds checks are needed here because "to" can be 0 or the last index in
                    // this branch.
                    if (to > 0) { //if it isn't at the beginning
                        if (exerciseList.get(to - 1)[5].equalsIgnoreCase("both")) { //if both, set above to top
                            exerciseList.get(to - 1)[4] = "true";
                            exerciseList.get(to - 1)[5] = "top";
                        } else if (exerciseList.get(to - 1)[5].equalsIgnoreCase("bottom")) { //if above is bottom, unlink above
                            exerciseList.get(to - 1)[4] = "false";
                            exerciseList.get(to - 1)[5] = "none";
                        }
                    }
                    if (to < exerciseList.size() - 1) { //if it isn't at the end
                        if (exerciseList.get(to + 1)[5].equalsIgnoreCase("both")) { //if below is both, set below to bottom
                            exerciseList.get(to + 1)[4] = "true";
                            exerciseList.get(to + 1)[5] = "bottom";
                        } else if (exerciseList.get(to + 1)[5].equalsIgnoreCase("top")) { //if below is top, unlink below
                            exerciseList.get(to + 1)[4] = "false";
                            exerciseList.get(to + 1)[5] = "none";
                        }
                    }

                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Before the row is removed, its neighbours are closed off so that no "top", "bottom" or
     * "both" still points at the missing row. A cardio row carries no links, so it is removed
     * without changes.
     */
    public void deleteExercise(int position){
        if(position == 0){ //first in list (vs last)
            // The size check must come before the lookup of position + 1. That avoids an
            // out-of-range read when only one row is left.
            if(!exerciseList.get(position)[3].equalsIgnoreCase("cardio") && exerciseList.size() > 1 && !exerciseList.get(position + 1)[3].equalsIgnoreCase("cardio")){ //if not cardio
                if (exerciseList.get(position + 1)[5].equalsIgnoreCase("top")) { //if next one is top, then next becomes a single
                    exerciseList.get(position + 1)[4] = "false";
                    exerciseList.get(position + 1)[5] = "none";
                } else if (exerciseList.get(position + 1)[5].equalsIgnoreCase("both")) { //if next one is both, it becomes the start of its group
                    exerciseList.get(position + 1)[4] = "true";
                    exerciseList.get(position + 1)[5] = "bottom";
                }
            }
        } else if (exerciseList.size() - 1 == position){ //last of list
            if(!exerciseList.get(position)[3].equalsIgnoreCase("cardio") && exerciseList.size() > 1 && !exerciseList.get(position - 1)[3].equalsIgnoreCase("cardio")) { //if not cardio
                if (exerciseList.get(position - 1)[5].equalsIgnoreCase("bottom")) { //if previous one is bottom, it becomes a single
                    exerciseList.get(position - 1)[4] = "false";
                    exerciseList.get(position - 1)[5] = "none";
                } else if (exerciseList.get(position - 1)[5].equalsIgnoreCase("both")) { //if previous one is both, it becomes the end of its group
                    exerciseList.get(position - 1)[4] = "true";
                    exerciseList.get(position - 1)[5] = "top";
                }
            }
        } else { //middle of list
            if (!exerciseList.get(position)[3].equalsIgnoreCase("cardio")) { // not cardio stuff
                if (!exerciseList.get(position - 1)[3].equalsIgnoreCase("cardio") || !exerciseList.get(position + 1)[3].equalsIgnoreCase("cardio")){ //not cardio above or below
                    if (exerciseList.get(position - 1)[3].equalsIgnoreCase("cardio")) { //if above is cardio, only the one below needs updating
                        if (exerciseList.get(position + 1)[5].equalsIgnoreCase("top")) { //if below is top, unlink it
                            exerciseList.get(position + 1)[4] = "false";
                            exerciseList.get(position + 1)[5] = "none";
                        } else if (exerciseList.get(position + 1)[5].equalsIgnoreCase("both")) { //if below is both, set it to bottom
                            exerciseList.get(position + 1)[4] = "true";
                            exerciseList.get(position + 1)[5] = "bottom";
                        }
                    } else if (exerciseList.get(position + 1)[3].equalsIgnoreCase("cardio")) { //if below is cardio, only the one above needs updating
                        if (exerciseList.get(position - 1)[5].equalsIgnoreCase("bottom")) { //if above is bottom, unlink it
                            exerciseList.get(position - 1)[4] = "false";
                            exerciseList.get(position - 1)[5] = "none";
                        } else if (exerciseList.get(position - 1)[5].equalsIgnoreCase("both")) { //move from both to top
                            exerciseList.get(position - 1)[4] = "true";
                            exerciseList.get(position - 1)[5] = "top";
                        }
                    } else { //if neither are cardio, then start deleting
                        // When both neighbours are strength rows, a link survives only on a side
                        // that still connects to another row. A neighbour whose only link was the
                        // deleted row becomes single.
                        if (exerciseList.get(position - 1)[5].equalsIgnoreCase("bottom")) { //if the one above is bottom, unlink it unless the one below is top or both
                            if (exerciseList.get(position + 1)[5].equalsIgnoreCase("bottom") || exerciseList.get(position + 1)[5].equalsIgnoreCase("none")) { //unlink above
                                exerciseList.get(position - 1)[4] = "false";
                                exerciseList.get(position - 1)[5] = "none";
                            }
                        } else if (exerciseList.get(position - 1)[5].equalsIgnoreCase("both")) { //if both, set above to top if below is bottom|none
                            if (exerciseList.get(position + 1)[5].equalsIgnoreCase("bottom") || exerciseList.get(position + 1)[5].equalsIgnoreCase("none")) { //if both, set above to top
                                exerciseList.get(position - 1)[4] = "true";
                                exerciseList.get(position - 1)[5] = "top";
                            }
                        } else {
                            if (exerciseList.get(position + 1)[5].equalsIgnoreCase("top")) { //if below is top, unlink
                                exerciseList.get(position + 1)[4] = "false";
                                exerciseList.get(position + 1)[5] = "none";
                            } else if (exerciseList.get(position + 1)[5].equalsIgnoreCase("both")) { //if below is both, set below to bottom if above is top|none
                                if (exerciseList.get(position - 1)[5].equalsIgnoreCase("top") || exerciseList.get(position - 1)[5].equalsIgnoreCase("none")) { //set below to bottom
                                    exerciseList.get(position + 1)[4] = "true";
                                    exerciseList.get(position + 1)[5] = "bottom";
                                }
                            }
                        }
                    }
                }
            }
        }
        // An empty SQLItemId marks a row added in this session. Only rows that already have an id
        // are queued in exerciseListDel, and this must happen before the remove below.
        if (!exerciseList.get(position)[1].equalsIgnoreCase("")){ //if not a new item from user
            exerciseListDel.add(exerciseList.get(position));
        }
        // Removing the row shifts every later row up by one. The stored button tags only update on
        // the rebind that follows.
        exerciseList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Appends an unlinked row with an empty SQLItemId, which deleteExercise treats as a new item.
     * The type should be "strength" or "cardio" so the checks elsewhere apply.
     */
    public void addExercise(String exercisetoAdd, String route, String type){
        String[] temp = new String[7];
        temp[0] = exercisetoAdd;
        temp[1] = "";
        temp[2] = route;
        temp[3] = type;
        temp[4] = "false";
        temp[5] = "none";
        // itemid is the list size before the add. With 3 rows, the new row gets "3".
        temp[6] = Integer.toString(exerciseList.size());
        exerciseList.add(temp);
        notifyDataSetChanged();
    }

}
