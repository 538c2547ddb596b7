// The app's page script, injected by WebActivityAliexpress after jQuery, Moment and Chart.js.
// On an item page (.../item/<id>.html) it adds one button, labelled in the app's language, that
// hands the product of the page's "product-data" JSON to the app through Android.follow().
(function () {
    if (!/\/item\/[^\/]+\.html$/.test(window.location.pathname)) {
        return;
    }
    var data = document.getElementById('product-data');
    if (data === null) {
        return;
    }
    var product = JSON.parse(data.textContent);
    var messages = JSON.parse(Android.getLang(Android.getLanguage()));

    var button = document.createElement('button');
    button.id = 'alihistory-follow';
    button.type = 'button';
    button.textContent = messages.follow ? messages.follow.message : 'Track price';
    button.style.cssText = 'position:fixed;left:0;right:0;bottom:0;z-index:99999;padding:12px;'
        + 'border:0;background:#d84315;color:#fff;font-size:16px;';
    button.addEventListener('click', function () {
        Android.follow(JSON.stringify({
            id: product.id,
            url: product.url,
            name: product.name,
            image: product.image,
            price: product.price,
            currency: product.currency,
            rating: {positiveFeedback: product.rating.positiveFeedback}
        }));
    });
    document.body.appendChild(button);
})();
