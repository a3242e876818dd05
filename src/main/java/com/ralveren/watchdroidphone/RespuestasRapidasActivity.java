/*
 * Edits the list of quick replies stored in option 4. onCreate reads the stored string, and
 * loadAnswers splits it into a RecyclerView backed by RespuestasAdapter. onDestroy joins the items
 * again, saves them and sends a broadcast whose NOTIFICACIONES_ACCION extra is 301. Rows are
 * reordered by dragging a handle and removed either by a swipe or, in delete mode toggled from the
 * toolbar, by a delete icon; each removal offers undo in a Snackbar. The add button stays disabled
 * for empty or duplicate text. When option 62 does not parse as true, an adaptive banner is loaded
 * into a frame.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RespuestasRapidasActivity extends AppCompatActivity {

    /**
     * Created first in onCreate; every catch in this class, including the adapter and decoration
     * callbacks, logs through it.
     */
    DebugLogger debugLog;

    String tag = "PantOpcionesRespuestasRapidas"; //Sirve para loguear e identificar los errores
    /**
     * Set true just before the banner is built and back to false by onAdFailedToLoad. onCreate
     * builds a banner only while it is false.
     */
    private boolean mAdLoaded = false;    //Variable para cargar el mAdView
    /**
     * Kept so onDestroy can destroy the banner before super.onDestroy runs.
     */
    private AdView bannerView;
    /**
     * Guards onDestroy so the list is saved and the broadcast sent at most once per instance.
     */
    private boolean mDestroyed = false;

    /**
     * Created in loadAnswers. Its items list is the working copy: the text watcher checks it for
     * duplicates and onDestroy saves it.
     */
    private RespuestasAdapter mAdapter; //Sirve para enlazar la lista con el control
    /**
     * Its actionState field is read by the item decoration in loadAnswers to decide when to paint.
     */
    private SwipeAndDragHelper mItemTouchCallback; //Sirve para el movimiendo de drag and drop del mAdapter
    private EditText mInputField; //Para el texto ingresado de respuesta rapida
    /**
     * Enabled only by the text watcher in onCreate.
     */
    private TextView mAddButton; //Para el boton de agregar

    //===========Funciones para manejar la lista de respuestas rápidas=====//
    private void loadAnswers( String loaded_text ){
        // Reverses the encoding written by onDestroy: replies are joined by
        // ////WatchDroidSeparadorRR////, and every colon is stored as ////WDDPWD////. For example,
        // a////WDDPWD////b////WatchDroidSeparadorRR////c becomes [a:b, c]. A blank string gives an
        // empty list instead of one empty row, because split on an empty string would return one
        // empty element. The separator contains no colon, so restoring colons before the split
        // does not change where it splits.
        try {
            ArrayList<String> listaDeRespuestasRapidas = new ArrayList<>();
            if(!loaded_text.trim().equals("")) {
                String[] respuestaSeparada = loaded_text.replace("////WDDPWD////", ":").split("////WatchDroidSeparadorRR////");
                List<String> respuestaSeparadaLista = Arrays.asList(respuestaSeparada);
                listaDeRespuestasRapidas.addAll(respuestaSeparadaLista);
            }

            //==================//Cargamos los valores guardados
            // Create an mAdapter to supply data to the RecyclerView.
            mAdapter =
                    new RespuestasAdapter(listaDeRespuestasRapidas);

            // Connect the list to the mAdapter
            RecyclerView myList = findViewById(R.id.recyclerViewPantRespuestasRapidas);
            myList.setLayoutManager(new LinearLayoutManager(this));

            // The helper gets the adapter as its SwipeDragListener, so swipes and moves arrive in
            // onItemSwiped and onItemMoved.
            mItemTouchCallback = new SwipeAndDragHelper(mAdapter, getApplicationContext());

            //Definimos el objeto para dibujar la lista
            myList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    try {
                        // Paints the gap between shifted rows with colorArrastrarEliminar, but
                        // only while the item animator is running and the helper's actionState is
                        // 1.
                        if (parent.getItemAnimator().isRunning() && mItemTouchCallback.actionState == 1) {
                            final int left = 0;
                            final int right = parent.getWidth();
                            int top = 0;
                            int bottom = 0;

                            View topAdjacentView = null;
                            View bottomAdjacentView = null;

                            // Scans the attached children in layout order. The last child shifted
                            // up becomes the top neighbour, and the first child shifted down
                            // becomes the bottom neighbour; together they bound the gap the
                            // animation is closing.
                            for (int i = 0; i < parent.getLayoutManager().getChildCount(); i++) {
                                View child = parent.getLayoutManager().getChildAt(i);

                                if (child.getTranslationY() < 0) {
                                    topAdjacentView = child;
                                } else if (child.getTranslationY() > 0 && bottomAdjacentView == null) {
                                    bottomAdjacentView = child;
                                }
                            }

                            // With both neighbours, the band runs from the top neighbour's current
                            // bottom edge to the bottom neighbour's current top edge. With one
                            // neighbour, it runs from its resting edge to its translated edge. For
                            // example, a lone top neighbour with bottom 300 and translationY -100
                            // gives top 200 and bottom 300. With no neighbour, top and bottom stay
                            // 0 and the drawn band has no height.
                            if (topAdjacentView != null && bottomAdjacentView != null) {
                                top = topAdjacentView.getBottom() + (int) topAdjacentView.getTranslationY();
                                bottom = bottomAdjacentView.getTop() + (int) bottomAdjacentView.getTranslationY();
                            } else if (topAdjacentView != null) {
                                top = topAdjacentView.getBottom() + (int) topAdjacentView.getTranslationY();
                                bottom = topAdjacentView.getBottom();
                            } else if (bottomAdjacentView != null) {
                                top = bottomAdjacentView.getTop();
                                bottom = bottomAdjacentView.getTop() + (int) bottomAdjacentView.getTranslationY();
                            }

                            Drawable mBackground = new ColorDrawable(getResources().getColor(R.color.colorArrastrarEliminar));
                            mBackground.setBounds(left, top, right, bottom);
                            mBackground.draw(c);
                        }
                    }
                    catch (Exception e) {
                        debugLog.logError(tag,"addItemDecoration-onDraw", e);
                    }
                    try{
                        // The default decoration drawing still runs even if the painting above
                        // failed.
                        super.onDraw(c, parent, state);
                    }
                    catch (Exception e2) {}
                }
            });

            // The same ItemTouchHelper goes to the adapter, so handle touches can start drags, and
            // is attached to the list, so swipes are detected.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mItemTouchCallback);
            mAdapter.setTouchHelper(itemTouchHelper);
            myList.setAdapter(mAdapter);
            itemTouchHelper.attachToRecyclerView(myList);
        }
        catch (Exception e2) {
            debugLog.logError(tag,"onCargoLista", e2);
        }
    }

    private void showToast( String mensaje ){
        try {
            Toast toast1 = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG);
            toast1.show();
        }
        catch (Exception ignored) { }
    }

    //==============Controladores
    //Controlador para todos los click
    public void onClick(View v) {
        // Adds the typed text as a new last row and clears the field. Clearing fires onTextChanged
        // with empty text, which disables the add button again.
        try {
            switch (v.getId()) {
                case R.id.textViewPantOpcionesRespuestasRapidasAgregar:
                    //En este caso el onclick es para agregar una respuesta rápida
                    mAdapter.addItem(mInputField.getText().toString());
                    mInputField.setText("");
                    break;
            }
        }catch(Exception e) {
            debugLog.logError(tag,"onClick", e);
        }
    }

    //==============Funciones override de la actividad
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //====Inicializo el objeto para loguear
        try {
            debugLog = new DebugLogger(getApplicationContext());
        }catch (Exception e2) {
            showToast("Error al crear debug." + e2.getMessage());
        }


        try{
            EmojiCompat.Config config;
            // The bundled emoji font is set up before the layout is inflated, with replaceAll so
            // that every emoji goes through EmojiCompat. A failure is logged and setup continues.
            config = new BundledEmojiCompatConfig(getApplicationContext());
            config.setReplaceAll(true);
            EmojiCompat.init(config);
        }
        catch (Exception e2){
            debugLog.logError(tag,"onCreate-EmojiCompat", e2);
        }
        try {
            setContentView(R.layout.pant_respuestas_rapidas_recycler_view);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPantGenericaRecyclerView);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            toolbar.setTitle(getString(R.string.txt_titulo_respuestas_rapidas));
            toolbar.inflateMenu(R.menu.pant_respuestas_rapidas_menu);
            // The menu starts with item 0 visible and item 1 hidden.
            toolbar.getMenu().getItem(1).setVisible(false);
            toolbar.setOnMenuItemClickListener(new  Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Every menu click flips delete mode, whichever item was pressed. The two
                        // items then swap visibility, so the one shown always offers the opposite
                        // action.
                        mAdapter.setDeleteMode(!mAdapter.isDeleteMode());
                        //Cambiamos los botones del toolbar
                        final Toolbar toolbar_loc = (Toolbar) findViewById(R.id.toolbarPantGenericaRecyclerView);
                        int itemID = item.getItemId();
                        if (itemID == R.id.menu_respuestas_rapidas_eliminar) {
                            toolbar_loc.getMenu().getItem(0).setVisible(false);
                            toolbar_loc.getMenu().getItem(1).setVisible(true);
                        } else {
                            toolbar_loc.getMenu().getItem(0).setVisible(true);
                            toolbar_loc.getMenu().getItem(1).setVisible(false);
                        }
                    }
                    catch (Exception e2) {
                        debugLog.logError(tag,"onMenuItemClick", e2);
                    }
                    return false;
                }
            });

            //====Capturo los controles de texto
            mAddButton = findViewById(R.id.textViewPantOpcionesRespuestasRapidasAgregar);
            // Stays disabled until text is typed.
            mAddButton.setEnabled(false);

            mInputField = findViewById(R.id.editTextPantOpcionesRespuestasRapidasTextoAgregar);
            mInputField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count){
                    try {
                        // Runs on every text change, including the clear in onClick. The button is
                        // enabled only for non-empty text that is not already in items. The
                        // comparison is exact, so a reply that differs only in case or spaces
                        // counts as new.
                        if (s.toString().length() == 0)
                            mAddButton.setEnabled(false);
                        else if (mAdapter.items.contains(mInputField.getText().toString()))
                            mAddButton.setEnabled(false);
                        else if(!mAddButton.isEnabled()) {
                            mAddButton.setEnabled(true);
                        }
                    }catch(Exception e) {
                        debugLog.logError(tag,"onTextChanged", e);
                    }
                }
            });
        }
        catch (Exception e2) {
            debugLog.logError(tag,"onCreate", e2);
        }

        try {
            //==============Databse==================//
            String loaded_text = "";
            OpcionesStore opciones_de_guardado = new OpcionesStore(getApplicationContext());
            // Option 4 holds the encoded list described in loadAnswers. loadAnswers runs after
            // setContentView because it looks up the RecyclerView.
            loaded_text = opciones_de_guardado.getOption(4);

            //Lo ingresamos
            loadAnswers( loaded_text );

            //==========Si no es premium, mostramos publicidad

            final Boolean presionado = Boolean.parseBoolean(opciones_de_guardado.getOption(62));
            // parseBoolean is true only for "true" ignoring case, so a missing or different value
            // shows the ad frame.
            if( !presionado ) {
                try {
                    //=====Chequeamos si ya compró el removead, y sino hacemos publicidad
                    if (!mAdLoaded) {
                        // Set before building, so a second pass through this block while a banner
                        // exists would not add another one.
                        mAdLoaded = true;

                        FrameLayout viewID = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantRespuestasRapidas);
                        viewID.setVisibility(View.VISIBLE);

                        // Initialize the Mobile Ads SDK.
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus status) {
                            }
                        });
                        //crear mAdView
                        final String BANNER_AD_UNIT_ID = getString(R.string.id_admob_banner);

                        // The adaptive width is given in dp as widthPixels divided by density; for
                        // example, 1080 px at density 3.0 gives 360.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        AdView mAdView = new AdView(this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(BANNER_AD_UNIT_ID);
                        // The AdView is added to the frame first; its size is set and the ad is
                        // loaded afterwards.
                        viewID.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();

                        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int)(displayMetrics.widthPixels / displayMetrics.density));

                        // Set the adaptive ad size on the ad view.
                        mAdView.setAdSize(adSize);

                        // Load an ad into the AdView.
                        mAdView.loadAd(adRequest);

                        // The listener is attached after loadAd. Only a load failure changes any
                        // state here, and it clears mAdLoaded.
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {}

                            @Override
                            public void onAdFailedToLoad(int i) {
                                try {
                                    mAdLoaded = false;
                                }catch(Exception e){
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {

                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdOpened() {}

                            @Override
                            public void onAdClicked() {}
                        });
                    }
                } catch (Exception e2) {
                    debugLog.logError(tag, "mAdView", e2);
                }
            }

            //Closing database conn
            opciones_de_guardado.closeDatabase();
        }
        catch (Exception e2) {
            debugLog.logError(tag,"onCreate AdmMob", e2);
        }
    }

    @Override
    protected void onDestroy() {

        // The banner is destroyed before super.onDestroy; the list is saved afterwards.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();

        try{
            //Guardamos las respuestas ingresadas
            if(!mDestroyed)
            {
                // Join example: items [a:b, c] give a:b////WatchDroidSeparadorRR////c, and the
                // colon replacement then stores a////WDDPWD////b////WatchDroidSeparadorRR////c.
                // While resultado is still empty, the next item replaces it without a separator.
                // An empty list saves an empty string, which loadAnswers reads back as no rows.
                mDestroyed = true;
                String resultado = "";
                for(String respuesta : mAdapter.items){
                    if(resultado.equals(""))
                        resultado = respuesta;
                    else
                        resultado += "////WatchDroidSeparadorRR////" + respuesta;
                }
                //==============Databse==================//
                OpcionesStore opciones_de_guardado = new OpcionesStore(getApplicationContext());
                opciones_de_guardado.saveOption(4,resultado.replace(":", "////WDDPWD////"));
                opciones_de_guardado.closeDatabase();

                // Other components learn of the saved list through this broadcast on the
                // NOTIFICATION_LISTENER_OPCIONES action, with 301 as its NOTIFICACIONES_ACCION
                // extra.
                Intent datos_a_servicio = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                datos_a_servicio.putExtra("NOTIFICACIONES_ACCION", 301);
                sendBroadcast(datos_a_servicio);
            }
        }
        catch (Exception e) {
            debugLog.logError(tag,"onDestroy", e);
        }
    }

    /**
     * Binds each string in items to a row. It implements SwipeDragListener so the touch helper
     * forwards swipes and moves to it. In delete mode a row shows a delete icon instead of its
     * drag handle.
     */
    private class RespuestasAdapter extends RecyclerView.Adapter<RespuestasAdapter.RespuestaViewHolder> implements
            SwipeAndDragHelper.SwipeDragListener {

        /**
         * Public so that the activity's text watcher and onDestroy can read it; its order is the
         * order that gets saved.
         */
        public List<String> items = new ArrayList<>();
        /**
         * Set by loadAnswers before the list is shown; handle touches use it to start drags.
         */
        private ItemTouchHelper touchHelper;
        private boolean deleteMode = false;

        /**
         * addAll copies the given elements into items, so later changes to the caller's list do
         * not reach the adapter.
         */
        public RespuestasAdapter(ArrayList<String> list) {
            try {
                items.addAll(list);
            }
            catch (Exception e) {
                debugLog.logError(tag,"RecyclerListAdapter", e);
            }
        }
        public boolean isDeleteMode() {
            return deleteMode;
        }
        /**
         * Appends at the end and notifies only that position, so the other rows keep their views.
         * Duplicates are not rejected here; the add button's enabled state keeps them out.
         */
        public void addItem(String item){
            try {
                items.add(item);
                notifyItemInserted(items.size() - 1);
            } catch (Exception e) {
                debugLog.logError(tag, "onAgregarItem", e);
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(final RespuestaViewHolder holder, int position) {
            try {
                holder.textView.setText(items.get(position));
                // The string itself is captured, not the position, so a later click looks up the
                // row's current index with indexOf even after moves or removals. With duplicate
                // strings, indexOf finds the first match.
                final String mElement = items.get(position);
                if(deleteMode){
                    holder.moveHandle.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                int position = items.indexOf(mElement);
                                // An index of -1 means the string is no longer in the list, and
                                // the click does nothing.
                                if (position >= 0){
                                    items.remove(position);
                                    notifyItemRemoved(position);
                                    Snackbar mSnackbar = Snackbar.make(findViewById(R.id.coordinatorLayoutPantGenericaRecyclerView), getString(R.string.txt_respuesta_rapida_eliminada), Snackbar.LENGTH_LONG);
                                    mSnackbar.setAction(getString(R.string.txt_deshacer), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // Undo puts the string back at the index it had when
                                                // it was removed.
                                                items.add(position, mElement);
                                                notifyItemInserted(position);
                                            } catch (Exception e) {
                                                debugLog.logError(tag, "onBindViewHolder-mSnackbar", e);
                                            }
                                        }
                                    });
                                    mSnackbar.setActionTextColor(Color.YELLOW);
                                    mSnackbar.show();
                                }
                            } catch (Exception e2) {
                                debugLog.logError(tag, "onBindViewHolder-onClick", e2);
                            }
                        }
                    });
                }
                else{
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.moveHandle.setVisibility(View.VISIBLE);
                    holder.moveHandle.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            try {
                                // Starts a drag on ACTION_DOWN over the handle. Returning false
                                // leaves the touch unconsumed.
                                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                                    touchHelper.startDrag(holder);
                            }
                            catch (Exception e2) {
                                debugLog.logError(tag,"onBindViewHolder-onTouch", e2);
                            }
                            return false;
                        }
                    });
                }
            } catch (Exception e2) {
                debugLog.logError(tag, "onBindViewHolder", e2);
            }
        }

        public void setDeleteMode( boolean modo){
            try {
                // onBindViewHolder reads deleteMode only when a row is bound, so rows must be bound again to show
                // the change.
                deleteMode = modo;
                notifyDataSetChanged();
            } catch (Exception e2) {
                debugLog.logError(tag, "onCambiarBotonAccion", e2);
            }
        }
        @Override
        public RespuestaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Rows are inflated with attachToRoot false, because RecyclerView attaches them
            // itself.
            return new RespuestaViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_respuesta_rapida, viewGroup, false));
        }

        public void setTouchHelper(ItemTouchHelper touchHelper) {
            this.touchHelper = touchHelper;
        }
        //===============Undo y dragging
        @Override
        public void onItemSwiped(final int position) {
            // The swiped string is removed at once and kept for the Snackbar's undo, which
            // reinserts it at the same position.
            try {
                final String itemSwiped = items.get(position);
                items.remove(position);
                notifyItemRemoved(position);
                Snackbar mSnackbar = Snackbar.make(findViewById(R.id.coordinatorLayoutPantGenericaRecyclerView), getString(R.string.txt_respuesta_rapida_eliminada), Snackbar.LENGTH_LONG);
                mSnackbar.setAction(getString(R.string.txt_deshacer), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            items.add(position, itemSwiped);
                            notifyItemInserted(position);
                        } catch (Exception e) {
                            debugLog.logError(tag, "onViewSwiped-onClick", e);
                        }
                    }
                });
                mSnackbar.setActionTextColor(Color.YELLOW);
                mSnackbar.show();
            }
            catch (Exception e2) {
                debugLog.logError(tag, "onViewSwiped", e2);
            }
        }

        @Override
        public void onItemCleared(RecyclerView myRecyclerView, RecyclerView.ViewHolder myViewHolder) { }
        @Override
        public void onItemMoved(int oldPos, int newPos) {
            try {
                // Collections.swap exchanges only the two entries. That matches notifyItemMoved
                // when the positions are neighbours, and it keeps items in on-screen order for the
                // save in onDestroy.
                Collections.swap(items, oldPos, newPos);
                notifyItemMoved(oldPos, newPos);
            }catch (Exception e2) {
                debugLog.logError(tag,"onViewMoved", e2);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        //==Viewholder para el adaptador de respuestas rápidas
        public class RespuestaViewHolder extends RecyclerView.ViewHolder {

            public final TextView textView;
            public final ImageView moveHandle;
            public final ImageView deleteButton;

            /**
             * Looks up the three row views once per holder, so binding does not search the layout
             * again.
             */
            public RespuestaViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.textViewItemRespuestaRapida);
                moveHandle = (ImageView) itemView.findViewById(R.id.imageViewItemRespuestaRapidaMover);
                deleteButton = (ImageView) itemView.findViewById(R.id.imageViewItemRespuestaRapidaEliminar);
            }
        }
    }
}
