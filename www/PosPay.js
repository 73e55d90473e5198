var exec = require('cordova/exec');

exports.receiptCall = function (order, success, error) {
    exec(success, error, 'PosPay', 'receiptCall', [order]);
};

exports.showToast = function (message, success, error) {
    exec(success, error, 'PosPay', 'showToast', [message]);
};
