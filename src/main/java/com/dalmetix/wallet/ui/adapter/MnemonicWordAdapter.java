/*
 * Shows mnemonic words as tiles and, when the adapter is editable, lets the user toggle each
 * word's selected flag, which is stored on the CourseLableModle objects in the list passed in.
 * bindHolder paints a tile from readOnly and that flag. The click handler flips the flag, repaints
 * the tile the same way and reports the word and its position to OnItemSelectListener. Tiles get a
 * click handler only if a listener was set before they were bound, so setOnItemSelectListener has
 * to be called before the list is shown.
 */
package com.dalmetix.wallet.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.CourseLableModle;
import com.dalmetix.wallet.common.BaseApplication;

import java.util.List;

public class MnemonicWordAdapter extends RecyclerView.Adapter {

    private List<CourseLableModle> words;
    private Context context;
    private OnItemSelectListener listener;
    /**
     * When true, every tile is drawn gray with dark text whatever its selected flag says.
     */
    private boolean readOnly;   //是否只读

    public MnemonicWordAdapter(List<CourseLableModle> words, boolean readOnly) {
        this.words = words;
        // Takes its context from the BaseApplication instance instead of from a caller, so no
        // Activity is needed to build the adapter.
        context = BaseApplication.instance.getBaseContext();
        this.readOnly = readOnly;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((WordViewHolder)viewHolder, i);
    }

    public WordViewHolder createHolder(ViewGroup viewGroup, int i) {
        View layout = LayoutInflater.from(context).inflate(R.layout.item_recycle_mnemonicword, viewGroup, false);
        return new WordViewHolder(layout);
    }

    public void bindHolder(WordViewHolder holder, int position) {
        holder.wordView.setText(words.get(position).getText());

        if(readOnly) {
            holder.wordView.setBackgroundResource(R.color.bg_gray);
            holder.wordView.setTextColor(context.getResources().getColor(R.color.font_222));
        }
        else {
            // Selected words get a brown background with white text, unselected ones a white
            // background with dark text; the click handler uses the same pairs.
            if (words.get(position).isSelected()) {
                holder.wordView.setBackgroundResource(R.color.main_brown);
                holder.wordView.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.wordView.setBackgroundResource(R.color.white);
                holder.wordView.setTextColor(context.getResources().getColor(R.color.font_222));
            }
        }

        // The handler is only attached when a listener exists, and it reuses the position captured
        // at this bind.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In read-only mode a click clears the flag and keeps the gray look, but the
                    // listener is still told about the word.
                    if (readOnly) {
                        //只读，不能编辑
                        words.get(position).setSelected(false);
                        holder.wordView.setBackgroundResource(R.color.bg_gray);
                        holder.wordView.setTextColor(context.getResources().getColor(R.color.font_222));
                    } else {
                        if (words.get(position).isSelected()) {
                            words.get(position).setSelected(false);
                            holder.wordView.setBackgroundResource(R.color.white);
                            holder.wordView.setTextColor(context.getResources().getColor(R.color.font_222));
                        } else {
                            words.get(position).setSelected(true);
                            holder.wordView.setBackgroundResource(R.color.main_brown);
                            holder.wordView.setTextColor(context.getResources().getColor(R.color.white));
                        }
                    }
                    listener.onItemSelected(words.get(position), position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    class WordViewHolder extends RecyclerView.ViewHolder {
        TextView wordView;
        public WordViewHolder(View view) {
            super(view);
            wordView = (TextView) view.findViewById(R.id.id_num);
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(CourseLableModle word, int index);
    }

}
