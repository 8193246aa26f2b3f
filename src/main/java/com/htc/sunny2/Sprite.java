/*
 * Wraps a native sprite and adds it to its SunnyContext's sprite list. The sprite is either a
 * plain one with a set number of texture layers or a blur sprite. Each Layer is an inner object
 * that addresses the outer sprite's node id plus its own layer index, and the sprite-level
 * texture, geometry and coordinate setters are shortcuts for layer 0. Transform setters store
 * their values in fields and pass them to the same scene-node native calls SceneNode uses.
 * release() destroys the native sprite with the call that matches how it was created, then removes
 * it from the context list.
 */
package com.htc.sunny2;

import com.htc.album.Sunny;

import java.util.Iterator;
import java.util.List;

public class Sprite {
    protected String mCreateStack;
    /**
     * Layer calls reach the native sprite through the enclosing Sprite's mNodeId, so they act on
     * whatever id the sprite holds at call time, including 0 after release.
     */
    public class Layer {
        private boolean mIsVisible;
        private int mLayerId;
        private float mWidth;
        private float mHeight;
        private float mX;
        private float mY;
        
        /**
         * Layers are built only after mNodeId is assigned in the Sprite constructor, so setVisible
         * here sends each layer's starting visible state to the real native sprite.
         */
        Layer(int id){
            this.mLayerId=id;
            this.setVisible(true);
        }
        
        /**
         * Stores size and origin X/Y in the layer's fields before the native call; originZ is
         * passed on but not kept.
         */
        public void setupGeometry(float width,float height,float originX, float originY, float originZ){
        	this.mX=originX;
        	this.mY=originY;
        	this.mHeight=height;
        	this.mWidth=width;
        	
        	Sunny.Sprite_SetupGeometry(mNodeId,mLayerId,width,height,originX,originY,originZ);
        }
        
        /**
         * A null texture sends handle 0 to the native call for the given texture slot of this
         * layer.
         */
        public void setTexture(int index,Texture texture){
            int handler=0;
            if(null!=texture){
                handler=texture.getHandler();
            }
            Sunny.Sprite_SetTexture(mNodeId,mLayerId,index,handler);
        }
        
        public void setTextureCoordinatesBy2P(float u0, float v0, float u1,float v1){
            Sunny.Sprite_SetTextureCoordinatesBy2P(mNodeId,mLayerId,u0,v0,u1,v1);
        }
        
        /**
         * Only exactly 90, 180 and 270 choose a rotated corner set. Any other value, such as 0,
         * 360 or -90, resets to the full unrotated range (0,0)-(1,1). The three corner sets are
         * the same values setTextureCoordinatesWithRotate produces for u0=v0=0 and u1=v1=1.
         */
        public void setTextureRotate(int rotate){
            switch(rotate){
            case 90:
                Sunny.Sprite_SetTextureCoordinatesBy4P(mNodeId,mLayerId,0, 1, 1, 1, 0, 0, 1, 0);
                break;                      
            case 180:                       
                Sunny.Sprite_SetTextureCoordinatesBy4P(mNodeId,mLayerId,1, 1, 1, 0, 0, 1, 0, 0);
                break;                      
            case 270:                       
                Sunny.Sprite_SetTextureCoordinatesBy4P(mNodeId,mLayerId, 1, 0, 0, 0, 1, 1, 0, 1);
                break;
            default:
                Sunny.Sprite_SetTextureCoordinatesBy2P(mNodeId,mLayerId,0,0,1,1);
                break;
            }            
        }
        
        public void setVisible(boolean visible){
            mIsVisible=visible;
            Sunny.Sprite_SetLayerVisible(mNodeId,mLayerId,visible);
        }
        
        public boolean isVisible(){
            return mIsVisible;
        }
    }
    
    /**
     * The one-argument form makes a single-layer plain sprite; the float form makes a blur sprite
     * when fBlur is above 0.
     */
    public static Sprite obtain(SunnyContext sunnyContext){
        return new Sprite(sunnyContext, SPRITE_SINGLE_LAYER);
    }
    
    public static Sprite obtain(SunnyContext sunnyContext, float fBlur){
        return new Sprite(sunnyContext, SPRITE_SINGLE_LAYER, fBlur);
    }
    
    public static Sprite obtain(SunnyContext sunnyContext, int layersCount){
        return new Sprite(sunnyContext, layersCount);
    }
    
    protected Sprite(SunnyContext sunnyContext, int layersCount){
        this(sunnyContext, layersCount, 0.0f);
    }
    
    protected Sprite(SunnyContext sunnyContext, int layersCount, float fBlur){
        int layerIndex;
        
        mSunnyContext=sunnyContext;
        
        // A count of 0 is raised to 1 so that layer 0, which the sprite-level setters use, exists.
        if(layersCount==0){
            layersCount=1;
        }
        
        mLayersCount=layersCount;
        // A positive fBlur chooses the blur native sprite and is kept in mBlurParameter, which
        // release() and setBlurTexture read later. The blur create call takes no layer count,
        // while mLayers is still sized by layersCount.
        if (fBlur > 0.0f) {
            // mSunnyEnvironment has a field initializer, and Java runs those before the
            // constructor body, so the handle is already set here.
            mNodeId = Sunny.CreateBlurSprite(mSunnyEnvironment);
            mBlurParameter = fBlur;
        }
        else {
            mNodeId = Sunny.CreateSpriteWithConfig(mSunnyEnvironment,layersCount,false);
            mBlurParameter = 0.0f;
        }
        mLayers=new Layer[mLayersCount];
        for(layerIndex=0;layerIndex<mLayersCount;layerIndex++){
            mLayers[layerIndex]=new Layer(layerIndex);
        }
        
        // New sprites start out not getting touch events.
        this.setTouchable(false);
        
        // The stored transform starts at the origin, with unit scale and no rotation.
        mXPosition=0.0f;
        mYPosition=0.0f;
        mZPosition=0.0f;
        mXScale=1.0f;
        mYScale=1.0f;
        mZScale=1.0f;
        mXRotate=0.0f;
        mYRotate=0.0f;
        mZRotate=0.0f;
        
        final List<Sprite> list=mSunnyContext.getSpriteList();
        synchronized(list){
            list.add(this);
        }
    }
    
    /**
     * The method is synchronized, so two calls at once cannot both destroy the same id. The second
     * one sees mNodeId already set to 0 and returns without doing anything.
     */
    public synchronized void release(){
        
        if(mNodeId!=0){
            // The blur parameter saved at construction decides which native destroy call matches
            // the create call.
            if(mBlurParameter > 0.0f) {
                Sunny.DestroyBlurSprite(mNodeId);
            }
            else {
                Sunny.DestroySprite(mNodeId);  
            }
            mNodeId=0;      
            final List<Sprite> list=mSunnyContext.getSpriteList();
            synchronized(list){
                Sprite removeItem=null;
                Iterator<Sprite> iterator=list.iterator();
                while(iterator.hasNext()){
                    Sprite item=iterator.next();
                    if(item==this){
                        removeItem=item;
                        break;
                    }
                }
                if(null!=removeItem){
                    list.remove(removeItem);
                }
            }
            mSunnyContext=null;
        }
    }

    public String getCreateStack(){ return mCreateStack;}
    
    /**
     * get the node id in sunny
     */
    public int getNodeId(){
        return     mNodeId;
    }
    
    /**
     * get the layer of the sprite
     * @param idx layer id;
     */
    public Layer getLayer(int idx){
        // An index at or past the layer count returns null.
        return (idx<mLayers.length)?mLayers[idx]:null;
    }
    
    /**
     * set the alpha of the sprite, can affect all layers
     */
    public void setAlpha(float alpha){
        // Group alpha is set on the whole node, so every layer is affected.
        mAlpha=alpha;
        Sunny.SceneNode_SetGroupAlpha(mNodeId,alpha);
    }
    
    /**
     * set the scale of the sprite
     * @param sX x scale
     * @param sY y scale
     * @param sZ z scale
     */
    public void setScale(float sX, float sY, float sZ){
        mXScale=sX;
        mYScale=sY;
        mZScale=sZ;
        
        Sunny.SceneNode_SetScale(mNodeId, sX, sY, sZ);
    }
    
    /**
     *  set the position of the sprite
     */
    public void setPosition(float x, float y, float z){
        mXPosition=x;
        mYPosition=y;
        mZPosition=z;
        
        Sunny.SceneNode_SetPosition(mNodeId, x, y, z);
        
    }
    
    /**
     * set the visiblity of the sprite, can affect all layers
     */
    public void setVisibility(boolean isVisible){
        Sunny.SceneNode_SetVisible(mNodeId, isVisible);
    }
    
    /**
     *set wether the sprite start the touch event response, default false, which means the sprite cant get the touch event
     */
    public void setTouchable(boolean isTouchable){
        Sunny.Sprite_SetTouchable(mNodeId, isTouchable);        
    }
    
    /**
     * set the texture for the default layer(layer 0)
     * @param texture the texture to set; null clears it
     */
    public void setTexture(Texture texture){
        int handler=0;
        if(null!=texture){
            handler=texture.getHandler();
        }
        Sunny.Sprite_SetTexture(mNodeId,0,0,handler);
    }
    
    /**
     * set Blur Texture for Sprite, rendered in the given context.
     */
    public void setBlurTexture(Texture texture, SunnyContext sunnyContext) {
        // This uses mBlurParameter and the blur native calls, so it fits sprites built with fBlur
        // above 0. The texture is realized before its handle is passed; a null texture sends
        // handle 0 and skips realizing. The native context handle comes from the sunnyContext
        // argument, not from mSunnyContext.
        int handler=0;
        if(null!=texture){
            handler=texture.getHandler();
            Sunny.Texture_Realize(handler);
        }
        Sunny.BlurSprite_SetTexture(mNodeId,sunnyContext.getSunnyContext(), handler, mBlurParameter);
        Sunny.BlurSprite_SetBlurParameter(mNodeId, sunnyContext.getSunnyContext(), mBlurParameter);
    }
    
    /**
     *  setup the geometry for default layer(layer 0)
     */
    public void setupGeometry(float width,float height,float originX, float originY){
        // Origin Z is fixed at 0 for layer 0 here; Layer.setupGeometry accepts a Z value.
        Sunny.Sprite_SetupGeometry(mNodeId, 0, width, height, originX, originY, 0);        
    }
    
    /**
     * set the texture coordinates for the index 0 texture
     */
    public void setTextureCoordinatesBy2P(float u0, float v0, float u1,float v1){
        Sunny.Sprite_SetTextureCoordinatesBy2P(mNodeId,0,u0,v0,u1,v1);
    }
    
    public void setTextureCoordinatesWithRotate(int rotate, float u0, float v0, float u1,float v1){
        // Rotates the sub-rectangle (u0,v0)-(u1,v1) by mapping it onto four corners. Example at 90
        // with u0=0.25, v0=0, u1=0.75, v1=1: the values sent are 0, 0.75, 1, 0.75, 0, 0.25, 1,
        // 0.25. Any other rotate value sends the rectangle unrotated.
        switch(rotate){
            case 90:
                Sunny.Sprite_SetTextureCoordinatesBy4P(mNodeId,0,v0, 1 - u0, v1, 1 - u0, v0, 1 - u1, v1, 1 - u1);
                break;                      
            case 180:                       
                Sunny.Sprite_SetTextureCoordinatesBy4P(mNodeId,0, 1 - u0, 1 - v0, 1 - u0, 1 - v1, 1 - u1, 1 - v0, 1 - u1, 1 - v1);
                break;                      
            case 270:                       
                Sunny.Sprite_SetTextureCoordinatesBy4P(mNodeId,0, 1 - v0, u0, 1 - v1, u0, 1 - v0, u1, 1 - v1, u1);
                break;
            default:
                Sunny.Sprite_SetTextureCoordinatesBy2P(mNodeId,0,u0,v0,u1,v1);
                break;
        }          
    }
    
    /**
     * Render Order
     * 
     */
    public void setRenderOrder(int renderOrder){
        Sunny.SceneNode_SetRenderOrder(mNodeId,renderOrder);
    }
    
    protected SunnyContext mSunnyContext;
    protected Layer[] mLayers;
    /**
     * Read once per sprite from the environment singleton when the sprite is built.
     */
    protected int mSunnyEnvironment=SunnyEnvironment.instance().getHandler();
    protected int mNodeId;
    protected int mLayersCount;
    
    protected float mXPosition;
    protected float mYPosition;
    protected float mZPosition;
    
    protected float mXScale;
    protected float mYScale;
    protected float mZScale;
    
    protected float mAlpha;
    
    protected float mXRotate;
    protected float mYRotate;
    protected float mZRotate;
    
    /**
     * Above 0 only for blur sprites; 0 marks a plain sprite.
     */
    protected float mBlurParameter;
    
    private static final int SPRITE_SINGLE_LAYER = 1;
    
}
